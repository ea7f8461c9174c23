package com.sforce.soap.partner;

import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.LoginFault;

import java.io.IOException;
import java.rmi.RemoteException;

import org.w3c.dom.Element;

import sfdc.SfdcOrg;

/**
 * Stand-in for the SFDC partner binding: logs in against the users of the org at its URL.
 */
public class SoapBindingStub {

	private final String url;
	private int timeout;

	SoapBindingStub(String url) {
		this.url = url;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/** The user with that Username and Password gets its session; anyone else an INVALID_LOGIN fault. */
	public LoginResult login(String username, String password) throws RemoteException {
		Element user;
		try {
			user = SfdcOrg.at(url, timeout).find("User", "Username", username);
		} catch (IOException e) {
			throw new RemoteException("Cannot reach " + url, e);
		}
		if (user == null || !user.getAttribute("Password").equals(password)) {
			throw new LoginFault(ExceptionCode.INVALID_LOGIN, "Invalid username or password");
		}
		return new LoginResult(user.getAttribute("SessionId"), Boolean.parseBoolean(user.getAttribute("PasswordExpired")));
	}
}

package com.sforce.soap.partner.fault;

import java.rmi.RemoteException;

/**
 * Stand-in for the SFDC login fault, carrying its exception code.
 */
public class LoginFault extends RemoteException {

	private static final long serialVersionUID = 1L;

	private final ExceptionCode exceptionCode;

	public LoginFault(ExceptionCode exceptionCode, String message) {
		super(exceptionCode + ": " + message);
		this.exceptionCode = exceptionCode;
	}

	public ExceptionCode getExceptionCode() {
		return exceptionCode;
	}
}

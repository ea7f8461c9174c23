package com.sforce.soap.partner;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

/**
 * Stand-in for the SFDC partner service locator: the login endpoint is the org at the URL in
 * property sfdc.login.url.
 */
public class SforceServiceLocator {

	public SoapBindingStub getSoap() throws ServiceException {
		String url = System.getProperty("sfdc.login.url");
		if (url == null || url.trim().isEmpty()) {
			throw new ServiceException("sfdc.login.url is not set");
		}
		return new SoapBindingStub(url);
	}

	public QName getServiceName() {
		return new QName("urn:partner.soap.sforce.com", "SforceService");
	}
}

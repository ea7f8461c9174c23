package com.sforce.soap.schemas._class.scpq.SciQuotingHelper;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

/**
 * Stand-in for the SFDC quoting helper service locator. Its stub has no endpoint until one is set
 * with _setProperty.
 */
public class SciQuotingHelperServiceLocator {

	public SciQuotingHelperBindingStub getSciQuotingHelper() throws ServiceException {
		return new SciQuotingHelperBindingStub();
	}

	public QName getServiceName() {
		return new QName("http://soap.sforce.com/schemas/class/SCPQ/SciQuotingHelper", "SciQuotingHelperService");
	}
}

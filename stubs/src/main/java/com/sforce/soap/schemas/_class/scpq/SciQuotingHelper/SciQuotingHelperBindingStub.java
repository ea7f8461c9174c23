package com.sforce.soap.schemas._class.scpq.SciQuotingHelper;

import java.io.IOException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.xml.rpc.Stub;

import org.w3c.dom.Element;

import sfdc.SfdcOrg;

/**
 * Stand-in for the SFDC quoting helper binding: its calls work on the org at the endpoint address
 * set with _setProperty, for the session in its SessionHeader. An upserted quote is kept in the org
 * and printed as XML on standard output.
 */
public class SciQuotingHelperBindingStub {

	private int timeout;
	private final Map<String, Object> headers = new HashMap<String, Object>();
	private final Map<String, Object> properties = new HashMap<String, Object>();

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setHeader(String namespace, String name, Object value) {
		headers.put(name, value);
	}

	public void _setProperty(String name, Object value) {
		properties.put(name, value);
	}

	/** The org at the endpoint, once the session header names a session of one of its users. */
	private SfdcOrg org() throws RemoteException {
		Object url = properties.get(Stub.ENDPOINT_ADDRESS_PROPERTY);
		if (url == null) {
			throw new RemoteException("No endpoint address set");
		}
		SfdcOrg org;
		try {
			org = SfdcOrg.at(url.toString(), timeout);
		} catch (IOException e) {
			throw new RemoteException("Cannot reach " + url, e);
		}
		SessionHeader session = (SessionHeader) headers.get("SessionHeader");
		if (session == null || org.find("User", "SessionId", session.getSessionId()) == null) {
			throw new RemoteException("INVALID_SESSION_ID: Invalid Session ID found in SessionHeader");
		}
		return org;
	}

	/** The opportunity, its account and its primary contact, each with the asked fields only, or null. */
	public SObject[] getOpportunityAccountPrimaryContact(String opportunityId, String[] opportunityFields,
			String[] accountFields, String[] contactFields) throws RemoteException {
		SfdcOrg org = org();
		Element opportunity = org.find("Opportunity", "Id", opportunityId);
		Element account = opportunity == null ? null : org.find("Account", "Id", opportunity.getAttribute("AccountId"));
		Element contact = opportunity == null ? null : org.find("Contact", "Id", opportunity.getAttribute("PrimaryContactId"));
		return new SObject[] { fill(new Opportunity(), opportunity, opportunityFields), fill(new Account(), account, accountFields),
				fill(new Contact(), contact, contactFields) };
	}

	private static SObject fill(SObject object, Element record, String[] fields) {
		if (record == null) {
			return null;
		}
		for (String field : fields) {
			object.set(field, record.hasAttribute(field) ? record.getAttribute(field) : null);
		}
		return object;
	}

	/** Keeps the quote, by OrderHeaderKey, with forceUpdate and its lines, and prints it. */
	public void upsertQuoteAndPrimaryQuoteLines(Scpq__SciQuote__c quote, boolean forceUpdate,
			Scpq__PrimaryQuoteLine__c[] lines) throws RemoteException {
		SfdcOrg org = org();
		Element elem = toElement(org, "Scpq__SciQuote__c", quote);
		elem.setAttribute("forceUpdate", String.valueOf(forceUpdate));
		if (lines != null) {
			for (Scpq__PrimaryQuoteLine__c line : lines) {
				elem.appendChild(toElement(org, "Scpq__PrimaryQuoteLine__c", line));
			}
		}
		synchronized (org) {
			org.quotes.put(quote.get("Scpq__OrderHeaderKey__c"), elem);
		}
		System.out.println(SfdcOrg.toXml(elem));
	}

	private static Element toElement(SfdcOrg org, String name, SObject object) {
		Element elem = org.createElement(name);
		for (Map.Entry<String, Object> field : object.fields.entrySet()) {
			Object value = field.getValue();
			if (value instanceof Calendar) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
				format.setTimeZone(((Calendar) value).getTimeZone());
				value = format.format(((Calendar) value).getTime());
			}
			if (value != null) {
				elem.setAttribute(field.getKey(), value.toString());
			}
		}
		return elem;
	}
}

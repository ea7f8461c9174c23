/*
 * Getters only, each reading the record's field map; a field not asked for gives null.
 */
package com.sforce.soap.schemas._class.scpq.SciQuotingHelper;

/**
 * Stand-in for the SFDC Contact record.
 */
public class Contact extends SObject {

	public String getSalutation() {
		return get("Salutation");
	}

	public String getFirstName() {
		return get("FirstName");
	}

	public String getLastName() {
		return get("LastName");
	}

	public String getEmail() {
		return get("Email");
	}

	public String getPhone() {
		return get("Phone");
	}

	public String getMailingStreet() {
		return get("MailingStreet");
	}

	public String getMailingCity() {
		return get("MailingCity");
	}

	public String getMailingState() {
		return get("MailingState");
	}

	public String getMailingPostalCode() {
		return get("MailingPostalCode");
	}

	public String getMailingCountry() {
		return get("MailingCountry");
	}
}

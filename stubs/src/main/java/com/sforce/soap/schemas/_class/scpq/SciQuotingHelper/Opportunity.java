/*
 * Getters only, covering just three fields.
 */
package com.sforce.soap.schemas._class.scpq.SciQuotingHelper;

/**
 * Stand-in for the SFDC Opportunity record.
 */
public class Opportunity extends SObject {

	public String getName() {
		return get("Name");
	}

	public String getAccountId() {
		return get("AccountId");
	}

	public String getCurrencyIsoCode() {
		return get("CurrencyIsoCode");
	}
}

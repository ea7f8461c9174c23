/*
 * Has read-only getters for only these fields; a field left out of the query reads null.
 */
package com.sforce.soap.schemas._class.scpq.SciQuotingHelper;

/**
 * Stand-in for the SFDC Account record.
 */
public class Account extends SObject {

	public String getName() {
		return get("Name");
	}

	public String getBillingStreet() {
		return get("BillingStreet");
	}

	public String getBillingCity() {
		return get("BillingCity");
	}

	public String getBillingState() {
		return get("BillingState");
	}

	public String getBillingPostalCode() {
		return get("BillingPostalCode");
	}

	public String getBillingCountry() {
		return get("BillingCountry");
	}

	public String getShippingStreet() {
		return get("ShippingStreet");
	}

	public String getShippingCity() {
		return get("ShippingCity");
	}

	public String getShippingState() {
		return get("ShippingState");
	}

	public String getShippingPostalCode() {
		return get("ShippingPostalCode");
	}

	public String getShippingCountry() {
		return get("ShippingCountry");
	}

	public String getCurrencyIsoCode() {
		return get("CurrencyIsoCode");
	}
}

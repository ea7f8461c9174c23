/*
 * Has setters only, with no getters. The binding stub writes the Calendar date in the Calendar's
 * own time-zone offset and leaves out null fields.
 */
package com.sforce.soap.schemas._class.scpq.SciQuotingHelper;

import java.util.Calendar;

/**
 * Stand-in for the SFDC quote record.
 */
public class Scpq__SciQuote__c extends SObject {

	public void setName(String value) {
		set("Name", value);
	}

	public void setScpq__OpportunityId__c(String value) {
		set("Scpq__OpportunityId__c", value);
	}

	public void setScpq__OrderHeaderKey__c(String value) {
		set("Scpq__OrderHeaderKey__c", value);
	}

	public void setScpq__Primary__c(Boolean value) {
		set("Scpq__Primary__c", value);
	}

	public void setScpq__QuoteValueAfterDiscounts__c(Double value) {
		set("Scpq__QuoteValueAfterDiscounts__c", value);
	}

	public void setScpq__QuoteValueBeforeDiscounts__c(Double value) {
		set("Scpq__QuoteValueBeforeDiscounts__c", value);
	}

	public void setScpq__TotalDiscountPercent__c(Double value) {
		set("Scpq__TotalDiscountPercent__c", value);
	}

	public void setScpq__Status__c(String value) {
		set("Scpq__Status__c", value);
	}

	public void setScpq__SciLastModifiedDate__c(Calendar value) {
		set("Scpq__SciLastModifiedDate__c", value);
	}

	public void setCurrencyIsoCode(String value) {
		set("CurrencyIsoCode", value);
	}
}

/*
 * Has setters only, with no getters. Each value goes into the field map that the quoting binding
 * stub writes as XML attributes, skipping nulls.
 */
package com.sforce.soap.schemas._class.scpq.SciQuotingHelper;

/**
 * Stand-in for the SFDC primary quote line record.
 */
public class Scpq__PrimaryQuoteLine__c extends SObject {

	public void setScpq__OpportunityId__c(String value) {
		set("Scpq__OpportunityId__c", value);
	}

	public void setScpq__LineNo__c(Double value) {
		set("Scpq__LineNo__c", value);
	}

	public void setScpq__ParentLineNo__c(Double value) {
		set("Scpq__ParentLineNo__c", value);
	}

	public void setScpq__ItemID__c(String value) {
		set("Scpq__ItemID__c", value);
	}

	public void setScpq__UnitOfMeasure__c(String value) {
		set("Scpq__UnitOfMeasure__c", value);
	}

	public void setScpq__ProductName__c(String value) {
		set("Scpq__ProductName__c", value);
	}

	public void setScpq__Quantity__c(Double value) {
		set("Scpq__Quantity__c", value);
	}

	public void setScpq__LineTotal__c(Double value) {
		set("Scpq__LineTotal__c", value);
	}

	public void setScpq__Discount__c(Double value) {
		set("Scpq__Discount__c", value);
	}

	public void setScpq__UnitPrice__c(Double value) {
		set("Scpq__UnitPrice__c", value);
	}

	public void setCurrencyIsoCode(String value) {
		set("CurrencyIsoCode", value);
	}
}

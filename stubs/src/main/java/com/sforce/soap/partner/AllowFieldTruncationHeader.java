package com.sforce.soap.partner;

/**
 * Stand-in for the SFDC header that lets too long field values be truncated.
 */
public class AllowFieldTruncationHeader {

	private boolean allowFieldTruncation;

	public void setAllowFieldTruncation(boolean allowFieldTruncation) {
		this.allowFieldTruncation = allowFieldTruncation;
	}
}

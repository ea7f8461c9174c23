package com.sforce.soap.schemas._class.scpq.SciQuotingHelper;

/**
 * Stand-in for the SFDC session header sent with each quoting helper call.
 */
public class SessionHeader {

	private String sessionId;

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	String getSessionId() {
		return sessionId;
	}
}

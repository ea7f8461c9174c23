/*
 * Holds only a session ID and an expiry flag, set once through a package-private constructor; the
 * partner API's result also has server URL and user fields.
 */
package com.sforce.soap.partner;

/**
 * Stand-in for the SFDC login result.
 */
public class LoginResult {

	private final String sessionId;
	private final boolean passwordExpired;

	LoginResult(String sessionId, boolean passwordExpired) {
		this.sessionId = sessionId;
		this.passwordExpired = passwordExpired;
	}

	public String getSessionId() {
		return sessionId;
	}

	public boolean isPasswordExpired() {
		return passwordExpired;
	}
}

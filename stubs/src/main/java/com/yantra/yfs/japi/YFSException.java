package com.yantra.yfs.japi;

/**
 * Stand-in for the host platform's API error, thrown by the host API stand-in.
 */
public class YFSException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String errorCode;

	public YFSException(String errorCode, String description) {
		super(errorCode + " " + description);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}

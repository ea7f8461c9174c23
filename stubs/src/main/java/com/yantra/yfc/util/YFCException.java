package com.yantra.yfc.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's coded error: an unchecked exception with an error code and
 * attributes, both shown in its message.
 */
public class YFCException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String errorCode;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	public YFCException(String errorCode) {
		this.errorCode = errorCode;
	}

	public YFCException(Throwable cause, String errorCode) {
		super(cause);
		this.errorCode = errorCode;
	}

	public YFCException(Throwable cause) {
		this(cause, null);
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public String getErrorCode() {
		return errorCode;
	}

	@Override
	public String getMessage() {
		String text = errorCode + " " + attributes;
		return getCause() == null ? text : text + " caused by " + getCause();
	}
}

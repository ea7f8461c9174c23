package com.yantra.yfc.core;

/**
 * Stand-in for the host platform's null and void checks.
 */
public class YFCObject {

	public static boolean isNull(Object o) {
		return o == null;
	}

	/** Null, or a String that is empty after trimming. */
	public static boolean isVoid(Object o) {
		return o == null || (o instanceof String && ((String) o).trim().isEmpty());
	}

	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}

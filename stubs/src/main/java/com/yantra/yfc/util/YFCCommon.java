package com.yantra.yfc.util;

/**
 * Stand-in for the host platform's string helpers.
 */
public class YFCCommon {

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Compares as String.compareTo, with null taken as "". */
	public static int compareStrings(String a, String b) {
		return (a == null ? "" : a).compareTo(b == null ? "" : b);
	}
}

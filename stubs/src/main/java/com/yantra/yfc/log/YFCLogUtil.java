package com.yantra.yfc.log;

/**
 * Stand-in for the host platform's log helper.
 */
public class YFCLogUtil {

	public static boolean isVerboseEnabled() {
		return YFCLogCategory.level() >= YFCLogCategory.VERBOSE;
	}
}

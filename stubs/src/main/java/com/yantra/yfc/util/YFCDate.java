package com.yantra.yfc.util;

import java.util.Date;

/**
 * Stand-in for the host platform's date type.
 */
public class YFCDate extends Date {

	private static final long serialVersionUID = 1L;

	public YFCDate(long millis) {
		super(millis);
	}
}

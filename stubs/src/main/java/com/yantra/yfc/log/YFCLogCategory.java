package com.yantra.yfc.log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's log category. Messages at or above the level in property
 * host.log.level (ERROR by default, or DEBUG, VERBOSE) go to standard error; timers report their
 * time at VERBOSE.
 */
public class YFCLogCategory {

	static final int ERROR = 0, DEBUG = 1, VERBOSE = 2;

	private final String name;
	private final Map<String, Long> timers = new HashMap<String, Long>();

	private YFCLogCategory(String name) {
		this.name = name;
	}

	public static YFCLogCategory instance(Class<?> cls) {
		return new YFCLogCategory(cls.getName());
	}

	public static YFCLogCategory instance(String name) {
		return new YFCLogCategory(name);
	}

	static int level() {
		String level = System.getProperty("host.log.level", "ERROR").trim().toUpperCase();
		return level.equals("VERBOSE") ? VERBOSE : level.equals("DEBUG") ? DEBUG : ERROR;
	}

	private void log(int level, String label, String message, Throwable t) {
		if (level() >= level) {
			System.err.println(label + " " + name + ": " + message);
			if (t != null) {
				t.printStackTrace();
			}
		}
	}

	public boolean isDebugEnabled() {
		return level() >= DEBUG;
	}

	public boolean isVerboseEnabled() {
		return level() >= VERBOSE;
	}

	public void beginTimer(String timer) {
		timers.put(timer, System.nanoTime());
	}

	public void endTimer(String timer) {
		Long start = timers.remove(timer);
		if (start != null) {
			verbose(timer + " took " + (System.nanoTime() - start) / 1000000 + " ms");
		}
	}

	public void verbose(String message) {
		log(VERBOSE, "VERBOSE", message, null);
	}

	public void debug(String message) {
		log(DEBUG, "DEBUG", message, null);
	}

	public void debug(String message, Throwable t) {
		log(DEBUG, "DEBUG", message, t);
	}

	public void error(String message) {
		log(ERROR, "ERROR", message, null);
	}

	public void error(String message, Throwable t) {
		log(ERROR, "ERROR", message, t);
	}
}

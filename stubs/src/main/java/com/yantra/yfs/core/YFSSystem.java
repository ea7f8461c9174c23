package com.yantra.yfs.core;

/**
 * Stand-in for the host platform's configuration: properties are the JVM's system properties,
 * which the runner loads from its properties file.
 */
public class YFSSystem {

	public static String getProperty(String name) {
		return System.getProperty(name);
	}
}

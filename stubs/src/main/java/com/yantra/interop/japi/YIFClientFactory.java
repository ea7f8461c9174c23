package com.yantra.interop.japi;

import host.HostApi;

/**
 * Stand-in for the host platform's API factory: hands out the in-memory host API stand-in.
 */
public class YIFClientFactory {

	private static final YIFClientFactory INSTANCE = new YIFClientFactory();

	public static YIFClientFactory getInstance() {
		return INSTANCE;
	}

	public YIFApi getApi() {
		return new HostApi();
	}
}

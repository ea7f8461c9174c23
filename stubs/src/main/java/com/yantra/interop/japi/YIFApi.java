package com.yantra.interop.japi;

import com.yantra.yfs.japi.YFSEnvironment;

import org.w3c.dom.Document;

/**
 * Stand-in for the host platform's API interface: runs the named API on the input document.
 */
public interface YIFApi {

	Document invoke(YFSEnvironment env, String apiName, Document input);
}

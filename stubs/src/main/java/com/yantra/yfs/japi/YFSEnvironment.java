package com.yantra.yfs.japi;

import org.w3c.dom.Document;

/**
 * Stand-in for the host platform's environment handed to every API call.
 */
public interface YFSEnvironment {

	void setApiTemplate(String apiName, Document template);
}

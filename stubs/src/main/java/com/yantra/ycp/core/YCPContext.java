package com.yantra.ycp.core;

import com.yantra.yfs.japi.YFSEnvironment;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Stand-in for the host platform's context: the calling user and the API templates set on it.
 */
public class YCPContext implements YFSEnvironment {

	private final String userId;
	private final Map<String, Document> apiTemplates = new HashMap<String, Document>();

	public YCPContext(String userId) {
		this.userId = userId;
	}

	public String getUserID() {
		return userId;
	}

	/** The database time; here the machine's clock. */
	public Date getDBDate() {
		return new Date();
	}

	@Override
	public void setApiTemplate(String apiName, Document template) {
		apiTemplates.put(apiName, template);
	}
}

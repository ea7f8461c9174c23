package com.yantra.ycp.japi;

import com.yantra.yfs.japi.YFSEnvironment;

import java.util.Map;

import org.w3c.dom.Document;

/**
 * Stand-in for the host platform's dynamic condition interface.
 */
public interface YCPDynamicConditionEx {

	boolean evaluateCondition(YFSEnvironment env, String name, Map mapData, Document doc);

	void setProperties(Map props);
}

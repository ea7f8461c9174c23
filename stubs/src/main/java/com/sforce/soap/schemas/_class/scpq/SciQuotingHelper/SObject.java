package com.sforce.soap.schemas._class.scpq.SciQuotingHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for an SFDC record: its fields by name.
 */
public class SObject {

	final Map<String, Object> fields = new LinkedHashMap<String, Object>();

	public String getId() {
		return (String) fields.get("Id");
	}

	String get(String field) {
		return (String) fields.get(field);
	}

	void set(String field, Object value) {
		fields.put(field, value);
	}
}

/*
 * Stand-in for the information services' client library (outside code, not available here): a
 * metadata search filter. Only the members the utilities call.
 */
package com.ralnoro.services.information;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the settings of a metadata search.
 */
public class Filter implements FilterInterface {

	private int _omrFlags;
	private String _type;
	private String _omrTemplate;
	private final Map<String, String> _searchStrings = new HashMap<String, String>();

	public void setOMRFlags(int flags) {
		_omrFlags = flags;
	}

	public void setType(String type) {
		_type = type;
	}

	public void setOMRTemplate(String template) {
		_omrTemplate = template;
	}

	public void setExplicitSearchString(String kind, String search) {
		_searchStrings.put(kind, search);
	}

	public String getXMLSelectString() {
		return _searchStrings.get("omi");
	}
}

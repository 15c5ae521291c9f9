/*
 * Stand-in for the information services' client library (outside code, not available here): a
 * metadata search filter. Only the members the utilities call.
 */
package com.ralnoro.services.information;

/**
 * The settings of a metadata search.
 */
public interface FilterInterface {

	void setOMRFlags(int flags);

	void setType(String type);

	void setOMRTemplate(String template);

	/**
	 * @param kind the kind of search string, such as "omi"
	 * @param search the search string, an {@code <XMLSelect search="..."/>} element for "omi"
	 */
	void setExplicitSearchString(String kind, String search);

	/**
	 * @return the "omi" search string
	 */
	String getXMLSelectString();
}

/*
 * Stand-in for the campaign server's client API (outside code, not available here): reads the
 * texts of a resource bundle. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.client;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The texts of one resource bundle; keys with arguments are {@link MessageFormat} patterns.
 */
public class ResourceHelper {

	private final ResourceBundle _bundle;

	protected ResourceHelper(String bundleName) {
		_bundle = ResourceBundle.getBundle(bundleName);
	}

	public String getResource(String key) {
		return _bundle.getString(key);
	}

	public String getResource(String key, Serializable[] args) {
		return MessageFormat.format(_bundle.getString(key), (Object[]) args);
	}
}

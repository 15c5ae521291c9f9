package com.ralnoro.analytics.crm.util.client;

import com.ralnoro.analytics.crm.client.ResourceHelper;

/**
 * The texts of the client utilities. Keys with {@code .fmt.} are {@link java.text.MessageFormat}
 * patterns.
 */
public class UtilResources extends ResourceHelper {

	/** The bundle, utilresources.properties beside this class. */
	private static final String BUNDLE = "com.ralnoro.analytics.crm.util.client.utilresources";

	public UtilResources() {
		super(BUNDLE);
	}
}

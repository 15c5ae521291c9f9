/*
 * Stand-in for the solutions' services locator (outside code, not available here). Only the
 * members the callers use.
 */
package com.ralnoro.solutions.services.locator;

import com.ralnoro.svcs.config.client.ConfigurationServiceClient;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;

/**
 * Finds the platform services.
 */
public class WIPServicesLocator {

	/**
	 * @return the configuration service at the system properties {@code sas.svcs.registry.host}
	 *         and {@code sas.svcs.registry.port}
	 */
	public static ConfigurationServiceInterface getConfigurationService() {
		return new ConfigurationServiceClient("http://" + System.getProperty("sas.svcs.registry.host") + ":"
				+ System.getProperty("sas.svcs.registry.port") + "/SASWIPClientAccess/remote/ServiceRegistry");
	}
}

/*
 * Stand-in for the configuration service's client interface (the configuration service is a
 * server that can't be had here). Only the members the callers use.
 */
package com.ralnoro.svcs.config.client;

import java.util.List;

/**
 * The configuration service: the applications registered with it.
 */
public interface ConfigurationServiceInterface {

	/**
	 * @return every registered application, in the order of registration
	 */
	List<Application> getApplications();

	/**
	 * @return the registration of the named software component
	 * @throws IllegalArgumentException when nothing is registered under that name
	 */
	ApplicationRegistration getRegistration(String name);
}

/*
 * Stand-in for the configuration service's application record (the configuration service is a
 * server that can't be had here). Only the members the callers use.
 */
package com.ralnoro.svcs.config.client;

/**
 * An application registered with the configuration service.
 */
public class Application {

	private final String _name;
	private final ApplicationRegistration _registration;

	public Application(String name, ApplicationRegistration registration) {
		_name = name;
		_registration = registration;
	}

	public String getName() {
		return _name;
	}

	public ApplicationRegistration getRegistration() {
		return _registration;
	}
}

/*
 * Stand-in for the platform services' client library (outside code, not available here): makes
 * the services' errors. Only the members the utilities call.
 */
package com.ralnoro.ci.services.common.persistence;

import com.ralnoro.ci.services.common.error.ServicesException;

/**
 * The services' errors.
 */
public class Errors {

	/**
	 * @return the error for a service that can't be reached
	 */
	public static ServicesException serviceNotAvailable(String service) {
		return new ServicesException("The service " + service + " is not available.");
	}
}

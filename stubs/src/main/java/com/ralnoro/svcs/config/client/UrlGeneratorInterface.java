/*
 * Stand-in for the configuration service's URL generator interface (the configuration service is
 * a server that can't be had here). Only the members the callers use.
 */
package com.ralnoro.svcs.config.client;

/**
 * Makes the URLs of registered applications.
 */
public interface UrlGeneratorInterface {

	/**
	 * @return the application's internal URL followed by path and query
	 * @throws IllegalArgumentException when the application isn't registered
	 */
	String generateInternalUrl(String application, String path, String query);

	/**
	 * @return the application's external URL followed by path and query
	 * @throws IllegalArgumentException when the application isn't registered
	 */
	String generateExternalUrl(String application, String path, String query);
}

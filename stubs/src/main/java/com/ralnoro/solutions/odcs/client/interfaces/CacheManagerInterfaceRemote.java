/*
 * Stand-in for the ODCS client's cache manager service (the ODCS servers can't be had here). Only
 * the members the callers use.
 */
package com.ralnoro.solutions.odcs.client.interfaces;

/**
 * Manages the cache of one server.
 */
public interface CacheManagerInterfaceRemote {

	/**
	 * Empties the server's cache.
	 */
	void clearCaches();
}

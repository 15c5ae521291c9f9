/*
 * Stand-in for the ODCS client's cache manager delegate (the FM server can't be had here). Only
 * the members the callers use.
 */
package com.ralnoro.solutions.odcs.client;

import com.ralnoro.solutions.keys.SolutionsKey;
import com.ralnoro.solutions.odcs.client.interfaces.CacheManagerInterfaceRemote;
import com.ralnoro.solutions.odcs.client.util.ODCSBaseDelegate;

/**
 * The cache of the FM read/write server that the configuration service registers.
 */
public class CacheManagerDelegate {

	/**
	 * Empties the FM read/write server's caches.
	 */
	public void flushCaches() {
		((CacheManagerInterfaceRemote) ODCSBaseDelegate.getBean(null, "odcs.cacheManagerHttpService",
				SolutionsKey.FMS_WEBSERVICES_COMPONENT, null)).clearCaches();
	}
}

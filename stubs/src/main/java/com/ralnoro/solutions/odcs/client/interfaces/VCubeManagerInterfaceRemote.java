/*
 * Stand-in for the ODCS client's vcube manager service (the ODCS servers can't be had here). Only
 * the members the callers use.
 */
package com.ralnoro.solutions.odcs.client.interfaces;

import com.ralnoro.solutions.odcs.client.model.VCubeID;

/**
 * Manages the vcubes of one server.
 */
public interface VCubeManagerInterfaceRemote {

	/**
	 * Loads the vcube into the server's cache.
	 * 
	 * @throws IllegalArgumentException when the server doesn't have the vcube
	 */
	void loadVCube(VCubeID id);
}

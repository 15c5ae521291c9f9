/*
 * Stand-in for the ODCS client's vcube finder service (the ODCS servers can't be had here). Only
 * the members the callers use.
 */
package com.ralnoro.solutions.odcs.client.interfaces;

import com.ralnoro.solutions.odcs.client.model.Locator;
import com.ralnoro.solutions.odcs.client.model.VCubeDTO;
import com.ralnoro.solutions.odcs.client.model.VCubeID;

/**
 * Finds the vcubes of one server.
 */
public interface VCubeFinderInterfaceRemote {

	/**
	 * @return every vcube of the server
	 */
	VCubeDTO[] getVCubes(Locator locator);

	/**
	 * @return the vcube with this id, or null
	 */
	VCubeDTO findVCube(VCubeID id);

	/**
	 * @return the vcube with this code, or null
	 */
	VCubeDTO findVCubeByCode(String code, Locator locator);
}

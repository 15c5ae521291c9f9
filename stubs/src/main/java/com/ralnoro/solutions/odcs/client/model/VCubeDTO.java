/*
 * Stand-in for the ODCS client's vcube record (the ODCS servers can't be had here). Only the
 * members the callers use.
 */
package com.ralnoro.solutions.odcs.client.model;

/**
 * A vcube on a server: its id and code.
 */
public class VCubeDTO {

	private final VCubeID _id;
	private final String _code;

	public VCubeDTO(VCubeID id, String code) {
		_id = id;
		_code = code;
	}

	public VCubeID getID() {
		return _id;
	}

	public String getCode() {
		return _code;
	}
}

/*
 * Stand-in for the ODCS client's vcube id (the ODCS servers can't be had here). Only the members
 * the callers use.
 */
package com.ralnoro.solutions.odcs.client.model;

/**
 * The numeric id of a vcube; equal by id.
 */
public class VCubeID {

	private final int _id;

	public VCubeID(int id) {
		_id = id;
	}

	public int getId() {
		return _id;
	}

	public int intValue() {
		return _id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof VCubeID && ((VCubeID) other)._id == _id;
	}

	@Override
	public int hashCode() {
		return _id;
	}

	@Override
	public String toString() {
		return Integer.toString(_id);
	}
}

/*
 * Stand-in for the metadata client library (outside code, not available here): makes object
 * stores. Only the members the utilities call.
 */
package com.ralnoro.metadata;

/**
 * Makes the stores that queries fill.
 */
public class MdObjectFactory {

	public static MdObjectStore createObjectStore() {
		return new MdObjectStore();
	}
}

/*
 * Stand-in for the design server's event record (the design server is a server that
 * can't be had here). Only the members the callers use.
 */
package com.ralnoro.rtdm.designserver.jaxb;

/**
 * An event of a design server repository.
 */
public class EventDefinition {

	private final String _name;

	public EventDefinition(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}
}

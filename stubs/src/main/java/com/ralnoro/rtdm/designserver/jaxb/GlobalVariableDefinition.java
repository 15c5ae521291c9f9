/*
 * Stand-in for the design server's global variable record (the design server is a server that
 * can't be had here). Only the members the callers use.
 */
package com.ralnoro.rtdm.designserver.jaxb;

/**
 * A global variable of a design server repository.
 */
public class GlobalVariableDefinition {

	private final String _name;

	public GlobalVariableDefinition(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}
}

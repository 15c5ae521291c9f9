/*
 * Stand-in for the design server client's factory interface (the design server is a server that
 * can't be had here). Only the members the callers use.
 */
package com.ralnoro.rtdm.designserver;

/**
 * Hands out the repositories of a design server.
 */
public interface DesignServerFactory {

	/**
	 * @return the design server's repository of this name
	 */
	DesignServer getDesignServer(String repository);
}

/*
 * Stand-in for the ODCS client's locator (the ODCS servers can't be had here). Only the members
 * the callers use.
 */
package com.ralnoro.solutions.odcs.client.model;

/**
 * Says at which time and in which language a lookup reads the cubes; the stand-in servers have
 * one state and one language, so every locator reads the same.
 */
public class Locator {

	/** The current time, without national-language texts */
	public static final Locator CURRENT_TIME_NO_NLS = new Locator();
}

package com.ralnoro.analytics.crm.util.client;

/**
 * A utility that runs through {@link #execute(String[])}.
 */
public interface MAUtility {

	/**
	 * Runs the utility.
	 *
	 * @param args the command line arguments, trigger included
	 * @return the exit status
	 */
	int execute(String[] args);
}

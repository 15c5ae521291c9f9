/*
 * Stand-in for the solutions' key constants (outside code, not available here). Only the members
 * the callers use.
 */
package com.ralnoro.solutions.keys;

/**
 * Names of the software components in the configuration service.
 */
public interface SolutionsKey {

	/** The FM read/write web services */
	String FMS_WEBSERVICES_COMPONENT = "Financial Mgmt WebServices";

	/** The ODCS read-only web services */
	String ODCS_WEBSERVICES_COMPONENT = "ODCS for Sol WebServices";
}

/*
 * Stand-in for the campaign server's client API (outside code, not available here): the business
 * context manager. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.bctx.client;

import java.util.List;

import com.ralnoro.analytics.crm.security.client.SID;

/**
 * Lists the server's business contexts.
 */
public interface BusinessContextInterface {

	/**
	 * @return every business context of the server, in the server's order
	 */
	List<BusinessContextConciseInfoDO> getAllConcise(SID sid);
}

/*
 * Stand-in for the campaign server's client API (outside code, not available here): the holder of
 * the parent Spring context of the business interfaces. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.client;

import org.springframework.context.ApplicationContext;

/**
 * Holds the parent context that a logon hands on to the business interface factories.
 */
public class BusinessInterfaceFactory {

	private static ApplicationContext _parentContext;

	public static synchronized void clearParentContext() {
		_parentContext = null;
	}

	public static synchronized void setParentContext(ApplicationContext context) {
		_parentContext = context;
	}
}

/*
 * Stand-in for the campaign server client's task types (outside code, not available here). Only
 * the members the callers use; the event names are those the client utilities print for them.
 */
package com.ralnoro.analytics.crm.task.client;

/**
 * The events of the campaign server's tasks.
 */
public class TaskType {

	/**
	 * @return the name of the event, or its number for an event without a name
	 */
	public static String eventString(int eventNumber) {
		switch (eventNumber) {
		case 100:
			return "Node text changed";
		case 103:
		case 109:
			return "Execution successfully completed";
		case 107:
			return "Execution error";
		case 402:
			return "Task ready";
		default:
			return Integer.toString(eventNumber);
		}
	}
}

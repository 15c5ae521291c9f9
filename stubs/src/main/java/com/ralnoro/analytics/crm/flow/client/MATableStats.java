/*
 * Stand-in for the campaign server's client API (outside code, not available here): the facts of
 * a flow's node table. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.flow.client;

/**
 * A node table: its name, "libref.table", and the subject whose data it holds.
 */
public class MATableStats {

	private final String _subjectID;
	private final String _tableName;

	public MATableStats(String subjectID, String tableName) {
		_subjectID = subjectID;
		_tableName = tableName;
	}

	public String getSubjectID() {
		return _subjectID;
	}

	public String getTableName() {
		return _tableName;
	}
}

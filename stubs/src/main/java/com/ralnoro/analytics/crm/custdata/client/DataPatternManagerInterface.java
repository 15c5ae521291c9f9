/*
 * Stand-in for the campaign server's client API (outside code, not available here): the data
 * pattern manager. Only the members the utilities call.
 */
package com.ralnoro.analytics.crm.custdata.client;

import java.util.List;

import com.ralnoro.analytics.crm.security.client.SID;

/**
 * The subjects of the session's business context, and the server's debug commands.
 */
public interface DataPatternManagerInterface {

	/**
	 * @return the subjects, in a list the caller may change
	 */
	List<SubjectDO> getSubjects(SID sid);

	/**
	 * @param kind the kind of variables, such as "keys"
	 * @return the subject's variables of that kind
	 */
	List<VarInfoDO> getVariableList(SID sid, String kind, String subjectId);

	/**
	 * Runs code on the server when the command's key is the server's debug key.
	 *
	 * @return not {@link DataPatternManagerDebug#isSuccess() success} on a wrong key or code that
	 *         failed
	 */
	DataPatternManagerDebug executeDebugCommand(SID sid, DataPatternManagerDebug.DebugRunCode command);
}

package com.ralnoro.tools.maint.mit;

import com.ralnoro.tools.maint.mit.tasks.InstallationTask;

/**
 * A failure of the installer or one of its tasks. It carries the message twice: in the user's
 * language for the view, and in English for the log.
 */
public class InstallException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String _localizedMessage;

	/**
	 * @param code the kind of failure (0 a copy, 1 a general and 2 a package failure)
	 * @param task the task that failed, or null
	 * @param localizedMessage the message for the view
	 * @param englishMessage the message for the log
	 * @param cause the underlying failure, or null
	 */
	public InstallException(int code, InstallationTask task, String localizedMessage,
			String englishMessage, Throwable cause) {
		super(englishMessage, cause);
		_localizedMessage = localizedMessage;
	}

	@Override
	public String getLocalizedMessage() {
		return _localizedMessage;
	}
}

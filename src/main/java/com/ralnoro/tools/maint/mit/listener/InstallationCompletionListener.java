package com.ralnoro.tools.maint.mit.listener;

/**
 * Told how the installation of a build file ended.
 */
public interface InstallationCompletionListener {

	void installationCancelled();

	void installationComplete();

	void installationFailure(String description);
}

package com.ralnoro.tools.maint.mit.listener;

import com.ralnoro.tools.maint.mit.tasks.EntryData;
import com.ralnoro.tools.maint.mit.tasks.InstallationTask;

/**
 * Told of the progress of the install: each task, each entry begun, completed or failed, and the
 * bytes written.
 */
public interface InstallationProgressListener {

	void bytesMoved(long numBytes);

	void installStartedAction();

	void progressBeginningAction(String action, EntryData metaData);

	void progressBeginningAction(String description);

	void progressCompleteAction(String description);

	void progressCompleteAction(String action, EntryData metaData);

	void progressFailedAction(String action, EntryData metaData);

	void taskStartedAction(InstallationTask task);
}

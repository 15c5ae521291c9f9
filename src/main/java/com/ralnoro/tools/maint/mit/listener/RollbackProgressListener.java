package com.ralnoro.tools.maint.mit.listener;

import com.ralnoro.tools.maint.mit.tasks.EntryData;

/**
 * Told of the progress of a rollback or an uninstall: each entry restored and the bytes written.
 */
public interface RollbackProgressListener {

	void allRollbackCompleteAction();

	void rollbackBytesMoved(long numBytes);

	void rollbackFailure(String description);

	void rollbackProgressBeginningAction(String action, EntryData metaData);

	void rollbackProgressBeginningAction(String description);

	void rollbackProgressCompleteAction(String description);

	void rollbackProgressCompleteAction(String action, EntryData metaData);
}

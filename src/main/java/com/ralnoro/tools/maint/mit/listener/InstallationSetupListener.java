package com.ralnoro.tools.maint.mit.listener;

import com.ralnoro.tools.maint.mit.tasks.EntryData;

/**
 * Told, before anything is written, what the install will do ("Added", "Changed", "Removed",
 * "Metadata event") to each entry, and of other set-up events.
 */
public interface InstallationSetupListener {

	void setupAction(String action, EntryData metaData);

	void setupAction(String description);
}

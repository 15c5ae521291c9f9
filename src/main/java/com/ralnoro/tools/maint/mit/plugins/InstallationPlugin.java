package com.ralnoro.tools.maint.mit.plugins;

import com.ralnoro.tools.maint.mit.tasks.InstallationTask;

/**
 * A plug-in: a task named in the build file's plugin elements that works through the
 * notifications of the listener interfaces it implements.
 */
public abstract class InstallationPlugin extends InstallationTask {

	private static final long serialVersionUID = 1L;
}

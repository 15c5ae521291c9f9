package com.ralnoro.tools.maint.mit.view;

/**
 * What the installer shows its user. The controller creates the view named by -view; a view
 * that also implements the listener interfaces gets those notifications too.
 */
public interface InstallerView {

	/**
	 * Reports a set-up that keeps the installer from going on, such as a wrong SAS Home or user.
	 * 
	 * @param message the text to show
	 * @param detail more about it, or null
	 */
	void improperConfiguration(String message, Object detail);

	/**
	 * Reports a failure of the installer itself.
	 */
	void applicationFailure(Exception e);

	/**
	 * @return true once improperConfiguration has been reported
	 */
	boolean hasImproperConfiguration();

	/**
	 * @return true once the user has closed the view, which cancels the run
	 */
	boolean isCancelled();
}

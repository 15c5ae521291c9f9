/*
 * Shows the installer's reports in a window: the frame is the installer view and all four listener
 * interfaces, and it turns each notification into one line appended to a read-only text area.
 * Every append is queued with invokeLater, so calls from the installer's threads touch the
 * component only on the event dispatch thread; getReportText reads the text back on that thread.
 * Closing the window sets the cancelled flag that isCancelled reports. Byte counts and per-entry
 * beginnings are dropped, so an entry shows up only when it is done, fails or is rolled back.
 */
package com.ralnoro.tools.maint.mit.view;

import com.ralnoro.tools.maint.mit.listener.InstallationCompletionListener;
import com.ralnoro.tools.maint.mit.listener.InstallationProgressListener;
import com.ralnoro.tools.maint.mit.listener.InstallationSetupListener;
import com.ralnoro.tools.maint.mit.listener.RollbackProgressListener;
import com.ralnoro.tools.maint.mit.tasks.EntryData;
import com.ralnoro.tools.maint.mit.tasks.InstallationTask;

import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A window that lists what the installer reports: each action and file, then the result. Problems
 * are shown in the list as well, so nothing stops the run to wait for the user.
 */
public class SwingView extends JFrame implements InstallerView, InstallationSetupListener,
		InstallationProgressListener, RollbackProgressListener, InstallationCompletionListener {

	private static final long serialVersionUID = 1L;

	private final JTextArea _report = new JTextArea(30, 100);
	private boolean _improperConfiguration = false;
	/**
	 * Volatile because windowClosing sets it on the event dispatch thread while the installer's
	 * own thread polls it through isCancelled.
	 */
	private volatile boolean _cancelled = false;

	public SwingView() {
		super("Maintenance installer");
		_report.setEditable(false);
		_report.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		getContentPane().add(new JScrollPane(_report));
		// Closing disposes of the window without ending the JVM; the listener below records the
		// close as a cancel.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Once set, the flag is never cleared, so a closed window keeps reporting the run
				// as cancelled.
				_cancelled = true;
			}
		});
		// pack sizes the frame to the text area's 30 rows by 100 columns before it is shown.
		pack();
		setVisible(true);
	}

	/**
	 * @return every line the window shows
	 */
	public String getReportText() {
		// A one-element array, because the anonymous Runnable can't assign a local; invokeAndWait
		// must not be called from the event dispatch thread itself.
		final String[] text = new String[1];
		try {
			// The event queue runs in order, so lines that report queued earlier from the same
			// thread are appended before this read.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					text[0] = _report.getText();
				}
			});
		} catch (Exception e) {
			// An interrupt or a failure inside the Runnable comes out as an unchecked exception.
			throw new IllegalStateException(e);
		}
		return text[0];
	}

	private void report(final String line) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_report.append(line + "\n");
			}
		});
	}

	/**
	 * Prefers the destination path; without one it falls back to getName, the entry's name
	 * attribute.
	 */
	private static String file(EntryData metaData) {
		return metaData.getDestination() != null ? metaData.getDestination().getPath() : metaData.getName();
	}

	public void improperConfiguration(String message, Object detail) {
		_improperConfiguration = true;
		// For example, ("wrong user", null) shows "Configuration problem: wrong user", and detail
		// "x" adds " (x)".
		report("Configuration problem: " + message + (detail != null ? " (" + detail + ")" : ""));
	}

	public boolean hasImproperConfiguration() {
		return _improperConfiguration;
	}

	public boolean isCancelled() {
		return _cancelled;
	}

	public void applicationFailure(Exception e) {
		report("Error: " + e.getLocalizedMessage());
	}

	public void setupAction(String action, EntryData metaData) {
		// The labels are padded to 13 characters so the file paths line up in the monospaced font.
		report("To do:       " + action + " " + file(metaData));
	}

	/**
	 * For example, "a<br>b" is shown as "a" and then "    b" on its own line, indented by four
	 * spaces.
	 */
	public void setupAction(String description) {
		// the reasons a build file is skipped are joined by <br>
		report(description.replace("<br>", "\n    "));
	}

	/**
	 * Byte counts are not shown; for a single entry only its completion or failure adds a line.
	 */
	public void bytesMoved(long numBytes) {
	}

	public void installStartedAction() {
		report("Installing");
	}

	public void progressBeginningAction(String action, EntryData metaData) {
	}

	public void progressBeginningAction(String description) {
		report(description);
	}

	public void progressCompleteAction(String description) {
		report(description);
	}

	public void progressCompleteAction(String action, EntryData metaData) {
		report("Done:        " + action + " " + file(metaData));
	}

	public void progressFailedAction(String action, EntryData metaData) {
		report("Failed:      " + action + " " + file(metaData));
	}

	public void taskStartedAction(InstallationTask task) {
		// Only the simple class name, without its package.
		report("Task:        " + task.getClass().getSimpleName());
	}

	public void allRollbackCompleteAction() {
		report("Rollback complete");
	}

	/**
	 * Like the install notifications, rollback byte counts and per-entry beginnings add no line.
	 */
	public void rollbackBytesMoved(long numBytes) {
	}

	public void rollbackFailure(String description) {
		report("Rollback failed: " + description);
	}

	public void rollbackProgressBeginningAction(String action, EntryData metaData) {
	}

	public void rollbackProgressBeginningAction(String description) {
		report(description);
	}

	public void rollbackProgressCompleteAction(String description) {
		report(description);
	}

	public void rollbackProgressCompleteAction(String action, EntryData metaData) {
		report("Rolled back: " + action + " " + file(metaData));
	}

	public void installationCancelled() {
		report("Installation cancelled");
	}

	public void installationComplete() {
		report("Installation complete");
	}

	public void installationFailure(String description) {
		report("Installation failed: " + description);
	}
}

/*
 * Runs packages whose build files name a plug-in class, then checks what the plug-in did: copies
 * to alternate destinations, the help index and log made by docsetup, and the mif status file
 * written at completion. install builds a one-package build file with the plugin element and
 * appends any extra options. Before each test java.io.tmpdir points at a fresh folder, and after
 * it the old value is restored, so each test reads only the mif file that its own runs wrote.
 */
package com.ralnoro.tools.maint.mit.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.tools.maint.mit.InstallerFixture;
import com.ralnoro.tools.maint.mit.MITController;
import com.ralnoro.tools.maint.mit.tasks.InstallationTask;
import com.ralnoro.tools.maint.mit.view.SwingView;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The plug-ins' jobs, each named in a build file and run by the installer: AltDestinationCopier,
 * HelpCacheRebuild (with the docsetup stand-in) and SMSProvisioningListener.
 */
public class PluginJobsTest extends InstallerFixture {

	/**
	 * The value of java.io.tmpdir before the test, restored by restoreTmpdir.
	 */
	private String tmpdir;
	private File mif;

	/** A view whose user closes the window as soon as the first task starts. */
	public static class ClosingView extends SwingView {
		private static final long serialVersionUID = 1L;

		/**
		 * Sends WINDOW_CLOSING to this window from the first task's start callback, so the run
		 * meets a user cancellation while the package is under way.
		 */
		@Override
		public void taskStartedAction(InstallationTask task) {
			dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
		}
	}

	@Before
	public void tmpdirForTheMif() throws Exception {
		tmpdir = System.getProperty("java.io.tmpdir");
		File dir = folder.newFolder("tmp");
		System.setProperty("java.io.tmpdir", dir.getPath());
		mif = new File(dir, "status_sas_mit.mif");
	}

	@After
	public void restoreTmpdir() {
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	/**
	 * Builds the plugin element from the class's fully qualified name.
	 */
	private static String plugin(Class<?> plugin) {
		return "<plugin class=\"" + plugin.getName() + "\"/>";
	}

	private int install(String code, Class<?> plugin, String... options) throws Exception {
		// folder.newFolder() with no name makes a new folder on each call, so two installs in one
		// test do not clash.
		File buildFile = makePackage(folder.newFolder(), "fix1", product(code) + property("ProductVersion", "9.2") + plugin(plugin));
		String[] args = new String[] { "-sashome", sasHome.getPath(), "-file", buildFile.getPath() };
		String[] all = new String[args.length + options.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(options, 0, all, args.length, options.length);
		return run(all);
	}

	@Test
	public void alternateDestinationsGetCopiesThatRollbackRestores() throws Exception {
		// alt1 already exists with its own content; neither alt2 nor its folders exist yet. Both
		// are given to altDests, separated by a comma.
		File alt1 = write(new File(folder.getRoot(), "alt1/app.cfg"), "alt v1");
		File alt2 = new File(folder.getRoot(), "alt2/sub/app.cfg");
		entry("lib/app.cfg", "app v2", "true", "NONE", "na", " altDests=\"" + alt1 + "," + alt2 + "\"");
		assertEquals(MITController.SUCCESS, install("prod01", AltDestinationCopier.class));
		assertEquals("app v2", read(new File(sasHome, "lib/app.cfg")));
		assertEquals("app v2", read(alt1));
		assertEquals("app v2", read(alt2));
		assertEquals(MITController.SUCCESS, runRecordedRollback());
		assertFalse(new File(sasHome, "lib/app.cfg").exists());
		// The rollback removes the main copy and restores alt1's earlier content.
		assertEquals("alt v1", read(alt1));
	}

	@Test
	public void onlyWarnDecidesWhetherAFailedCopyStopsTheRun() throws Exception {
		// A plain file named blocked makes blocked/a.cfg impossible to create.
		File blocked = write(new File(folder.getRoot(), "blocked"), "a file, not a folder");
		entry("lib/a.cfg", "a", "true", "NONE", "na", " altDests=\"" + blocked + "/a.cfg\" onlyWarn=\"true\"");
		// With onlyWarn the failed copy is reported as Failed and the run still succeeds.
		assertEquals(MITController.SUCCESS, install("prod01", AltDestinationCopier.class));
		assertEquals("a", read(new File(sasHome, "lib/a.cfg")));
		assertTrue(view.getReportText().contains("Failed:      Added " + blocked + "/a.cfg"));
		assertFalse(view.getReportText().contains("Done:        Added " + blocked + "/a.cfg"));

		entry("lib/b.cfg", "b", "true", "NONE", "na", " altDests=\"" + blocked + "/b.cfg\"");
		// Without onlyWarn the same kind of failure stops the run, and the package's own lib/b.cfg
		// is removed again.
		assertEquals(MITController.FAILED, install("prod02", AltDestinationCopier.class));
		assertFalse(new File(sasHome, "lib/b.cfg").exists());
		// The report text doubles as the assertion message, so a failure shows what the window
		// said.
		assertTrue(view.getReportText(), view.getReportText().contains("Installation failed: "));
	}

	@Test
	public void installedNativeHelpRunsDocsetupOnceAtCompletion() throws Exception {
		File foundation = new File(sasHome, "SASFoundation/9.2");
		new File(foundation, "utilities/bin").mkdirs();
		// The docsetup script is copied from stubs into the foundation's utilities/bin folder.
		Files.copy(new File("stubs/docsetup").toPath(), new File(foundation, "utilities/bin/docsetup").toPath());
		entry("SASFoundation/9.2/X11/native_help/base.html", "help", "true", "NONE", "na");
		entry("SASFoundation/9.2/X11/native_help/more.html", "more help", "true", "NONE", "na");
		assertEquals(MITController.SUCCESS, install("prod01", HelpCacheRebuild.class));
		// Two help files but a single log show that docsetup ran once for the whole run, not once
		// per file.
		assertEquals("./base.html\n./more.html\n", read(new File(foundation, "X11/native_help/helpnav.idx")));
		File[] logs = new File(foundation, "install/admin/logs").listFiles();
		assertEquals(1, logs.length);
		assertTrue(read(logs[0]).startsWith("docsetup: indexed 2 files"));
	}

	@Test(timeout = 60000)
	public void verboseDocsetupOutputDoesNotStopTheRun() throws Exception {
		// The script writes 200000 bytes of x to standard output; success within the 60 s timeout
		// shows that this output does not stop the run.
		write(new File(sasHome, "SASFoundation/9.2/utilities/bin/docsetup"), "#!/bin/sh\nhead -c 200000 /dev/zero | tr '\\0' x\n")
				.setExecutable(true);
		entry("SASFoundation/9.2/X11/native_help/base.html", "help", "true", "NONE", "na");
		assertEquals(MITController.SUCCESS, install("prod01", HelpCacheRebuild.class));
	}

	@Test
	public void failingDocsetupFailsTheRunForEveryCompletionListener() throws Exception {
		entry("SASFoundation/9.2/X11/native_help/base.html", "help", "true", "NONE", "na");
		// No docsetup exists in this home, so the rebuild fails; with SMSProvisioningListener
		// listed first, its mif still records the abort, so the failure reaches every completion
		// listener.
		File buildFile = makePackage(folder.newFolder(), "fix1", product("prod01") + property("ProductVersion", "9.2")
				+ plugin(SMSProvisioningListener.class) + plugin(HelpCacheRebuild.class));
		assertEquals(MITController.FAILED, run("-sashome", sasHome.getPath(), "-file", buildFile.getPath()));
		assertTrue(view.getReportText(), view.getReportText().contains("Installation failed: The help cache rebuild failed: ["));
		assertTrue(read(mif).contains("VALUE = \"Installation Aborted\"\n"));
	}

	@Test
	public void logFileTakesTheFirstFreeNumberOfTheDay() throws Exception {
		File logDir = folder.newFolder("logs");
		// Log names use today's yyMMdd date followed by a six-digit counter.
		String prefix = "docsetup_" + new SimpleDateFormat("yyMMdd").format(new Date()) + ".";
		new File(logDir, prefix + "000001").createNewFile();
		new File(logDir, prefix + "000002").createNewFile();
		// With 000001 and 000002 taken, getLogFile returns the first free name, 000003.
		assertEquals(new File(logDir, prefix + "000003"), new HelpCacheRebuild().getLogFile(logDir));
	}

	@Test
	public void completionWritesTheSuccessMif() throws Exception {
		entry("a.txt", "a", "true", "NONE", "na");
		assertEquals(MITController.SUCCESS, install("prod01", SMSProvisioningListener.class));
		// A successful run writes both a Success status and an Installation Successful message,
		// each on a line ending in a newline.
		assertTrue(read(mif).contains("VALUE = \"Success\"\n"));
		assertTrue(read(mif).contains("VALUE = \"Installation Successful\"\n"));
	}

	@Test
	public void mifTellsFailureAndCancellationByTheUser() throws Exception {
		// A folder stands where b.txt must be written, so extraction fails and the mif says Failed
		// and Installation Aborted.
		new File(sasHome, "b.txt").mkdirs();
		entry("b.txt", "b", "false", "NONE", "na");
		assertEquals(MITController.FAILED, install("prod01", SMSProvisioningListener.class));
		assertTrue(read(mif).contains("VALUE = \"Failed\"\n"));
		assertTrue(read(mif).contains("VALUE = \"Installation Aborted\"\n"));

		entry("c.txt", "c", "true", "NONE", "na");
		// ClosingView, given by class name with -view, closes the window at the first task; the
		// run fails, c.txt is not left behind, and the message says the user aborted.
		assertEquals(MITController.FAILED, install("prod02", SMSProvisioningListener.class, "-view", ClosingView.class.getName()));
		assertFalse(new File(sasHome, "c.txt").exists());
		assertTrue(read(mif).contains("VALUE = \"Failed\"\n"));
		assertTrue(read(mif).contains("VALUE = \"Installation Aborted by the User\"\n"));
	}
}

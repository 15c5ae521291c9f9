/*
 * Runs packages through ZipExtractor with the registry off, then checks the files on disk, the
 * backup tree and the report. applyPackage builds a home and a package that changes, adds and
 * deletes; two tests apply it, and one of them then undoes it with runRecordedRollback, which
 * replays the command stored in uninstall.xml with -uninstall. Other tests build their own
 * packages to force failures: a folder where a file must go, a wrong md5 digest, or a delete that
 * cannot succeed. packageDir and buildFile are set by whichever step builds the package.
 */
package com.ralnoro.tools.maint.mit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import org.junit.Test;

/**
 * The installer's jobs with ZipExtractor, without the deployment registry: apply a package, roll
 * it back with -uninstall, and a failing package.
 */
public class ZipExtractorJobsTest extends InstallerFixture {

	private File packageDir;
	private File buildFile;

	/** A SAS Home with bin/changed.txt (old, rw-------), bin/old.txt, and a package that changes, adds and deletes. */
	private void applyPackage() throws Exception {
		// changed.txt gets an old fixed date and owner-only permissions, so the DATE/greaterthan
		// entry replaces it and the rollback can be checked to restore both content and mode; this
		// needs a POSIX file system.
		write(new File(sasHome, "bin/changed.txt"), "changed v1");
		new File(sasHome, "bin/changed.txt").setLastModified(1000000000000L);
		Files.setPosixFilePermissions(new File(sasHome, "bin/changed.txt").toPath(), PosixFilePermissions.fromString("rw-------"));
		write(new File(sasHome, "bin/old.txt"), "old");
		packageDir = folder.newFolder("pkg");
		// changed.txt is replaced when the package copy is newer, new.txt is added, and old.txt
		// has null content, which the fixture writes as a DELETE entry with no md5 and no zip
		// member.
		entry("bin/changed.txt", "changed v2", "false", "DATE", "greaterthan");
		entry("bin/new.txt", "new file", "true", "NONE", "na");
		entry("bin/old.txt", null, "false", "DELETE", "na");
		// The backup folder used below, prod01_9.2_0, is built from this lower-case code, the
		// version 9.2 and a trailing 0.
		buildFile = makePackage(packageDir, "fix1", product("prod01") + property("ProductVersion", "9.2"));
		assertEquals(MITController.SUCCESS, run("-sashome", sasHome.getPath(), "-file", buildFile.getPath()));
	}

	@Test
	public void appliesAPackage() throws Exception {
		applyPackage();
		assertEquals("changed v2", read(new File(sasHome, "bin/changed.txt")));
		// After the update the file has the entry's 644 permissions, shown as rw-r--r--, in place
		// of its old rw-------.
		assertEquals("rw-r--r--", mode("bin/changed.txt"));
		assertEquals("new file", read(new File(sasHome, "bin/new.txt")));
		assertFalse(new File(sasHome, "bin/old.txt").exists());
		File backupRoot = new File(sasHome, "InstallMisc/Backup/prod01_9.2_0");
		// The backup keeps a replaced file under Files followed by its full absolute path, so the
		// whole sasHome path appears again inside backupRoot.
		assertEquals("changed v1", read(new File(backupRoot, "Files" + new File(sasHome, "bin/changed.txt").getAbsolutePath())));
		// Metadata holds a copy of the package's metadata file and of its build file.
		assertTrue(read(new File(backupRoot, "Metadata/fix1.xml")).contains("name=\"bin/new.txt\""));
		assertTrue(new File(backupRoot, "Metadata/install.xml").isFile());
		// The report pads each status word to a fixed width, so the spaces after Done: must match
		// exactly.
		assertTrue(view.getReportText().contains("Done:        Added " + new File(sasHome, "bin/new.txt").getPath()));
		assertTrue(view.getReportText().contains("Installation complete"));
	}

	@Test
	public void uninstallPutsTheFilesBack() throws Exception {
		applyPackage();
		assertEquals(MITController.SUCCESS, runRecordedRollback());
		assertEquals("changed v1", read(new File(sasHome, "bin/changed.txt")));
		assertEquals("rw-------", mode("bin/changed.txt"));
		assertEquals("old", read(new File(sasHome, "bin/old.txt")));
		assertFalse(new File(sasHome, "bin/new.txt").exists());
		assertFalse(read(new File(sasHome, "InstallMisc/uninstall.xml")).contains("<version"));
	}

	/**
	 * Gives the file's POSIX permissions in rwx form, for example rw-r--r-- for 644.
	 */
	private String mode(String name) throws Exception {
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(sasHome, name).toPath()));
	}

	@Test
	public void providedUninstallAddsADeletedFileBack() throws Exception {
		write(new File(sasHome, "old.txt"), "old");
		packageDir = folder.newFolder("pkg");
		entry("new.txt", "new", "true", "NONE", "na");
		entry("old.txt", null, "false", "DELETE", "na");
		buildFile = makePackage(packageDir, "fix6", product("prod01") + property("ProductVersion", "9.2") + property("uninstallProvided", "true"));
		assertEquals(MITController.SUCCESS, run("-sashome", sasHome.getPath(), "-file", buildFile.getPath()));
		// Overwrites the backed-up metadata with a single DELETE entry for old.txt; the rollback
		// then uses this file and puts old.txt back, so it follows the metadata kept in the
		// backup.
		write(new File(sasHome, "InstallMisc/Backup/prod01_9.2_0/Metadata/fix6.xml"), "<zip><contents><entry name=\"old.txt\" type=\"file\""
				+ " isnew=\"false\" compareby=\"DELETE\" equate=\"na\" backup=\"true\"/></contents></zip>");
		assertEquals(MITController.SUCCESS, runRecordedRollback());
		assertEquals("old", read(new File(sasHome, "old.txt")));
	}

	@Test
	public void retryTakesUpTheDeletes() throws Exception {
		// a non-empty directory where the package deletes a file: the delete fails again on retry
		new File(sasHome, "busy/sub").mkdirs();
		packageDir = folder.newFolder("pkg");
		entry("new.txt", "new", "true", "NONE", "na");
		entry("busy", null, "false", "DELETE", "na");
		buildFile = makePackage(packageDir, "fix7", product("prod01") + property("ProductVersion", "9.2"));
		// The replacement changes the task's action attribute, the only place where makePackage
		// writes ROLLBACK.
		write(buildFile, read(buildFile).replace("ROLLBACK", "RETRY"));
		assertEquals(MITController.FAILED, run("-sashome", sasHome.getPath(), "-file", buildFile.getPath()));
		assertTrue(new File(sasHome, "busy").isDirectory());
	}

	@Test
	public void failingPackageIsRolledBack() throws Exception {
		write(new File(sasHome, "bin/changed.txt"), "changed v1");
		// a directory where the package writes a file: the extraction fails after changed.txt
		new File(sasHome, "bin/target.txt").mkdirs();
		packageDir = folder.newFolder("pkg");
		entry("bin/changed.txt", "changed v2", "false", "NONE", "na");
		entry("bin/new.txt", "new file", "true", "NONE", "na");
		entry("bin/target.txt", "x", "false", "NONE", "na");
		buildFile = makePackage(packageDir, "fix2", product("prod01") + property("ProductVersion", "9.2"));
		// The failure comes after changed.txt was written, so finding changed v1 again shows it
		// was restored, and a missing new.txt shows the added file was removed.
		assertEquals(MITController.FAILED, run("-sashome", sasHome.getPath(), "-file", buildFile.getPath()));
		assertEquals("changed v1", read(new File(sasHome, "bin/changed.txt")));
		assertFalse(new File(sasHome, "bin/new.txt").exists());
		// The report names the archive's path, here the path of fix2.zip given by File.toString.
		assertTrue(view.getReportText().contains("Installation failed: The archive " + new File(packageDir, "fix2.zip")));
	}

	@Test
	public void compareByAndEquateDecideWhatIsReplaced() throws Exception {
		// older.txt is dated far back and newer.txt one hour ahead (3600000 ms), so
		// DATE/greaterthan replaces only older.txt.
		write(new File(sasHome, "older.txt"), "v1");
		new File(sasHome, "older.txt").setLastModified(1000000000000L);
		write(new File(sasHome, "newer.txt"), "v1");
		new File(sasHome, "newer.txt").setLastModified(System.currentTimeMillis() + 3600000L);
		write(new File(sasHome, "same.txt"), "v1");
		write(new File(sasHome, "always.txt"), "v1");
		packageDir = folder.newFolder("pkg");
		entry("older.txt", "v2", "false", "DATE", "greaterthan");
		entry("newer.txt", "v2", "false", "DATE", "greaterthan");
		entry("same.txt", "v2", "false", "CHECKSUM", "equals");
		entry("always.txt", "v2", "false", "NONE", "na");
		buildFile = makePackage(packageDir, "fix3", product("prod01") + property("ProductVersion", "9.2"));
		assertEquals(MITController.SUCCESS, run("-sashome", sasHome.getPath(), "-file", buildFile.getPath()));
		assertEquals("v2", read(new File(sasHome, "older.txt")));
		assertEquals("v1", read(new File(sasHome, "newer.txt")));
		// CHECKSUM/equals leaves same.txt at v1 even though its content differs from the package
		// copy, while NONE replaces always.txt.
		assertEquals("v1", read(new File(sasHome, "same.txt")));
		assertEquals("v2", read(new File(sasHome, "always.txt")));
	}

	@Test
	public void md5MismatchStopsBeforeAnyChange() throws Exception {
		write(new File(sasHome, "a.txt"), "v1");
		packageDir = folder.newFolder("pkg");
		entry("a.txt", "v2", "false", "NONE", "na");
		buildFile = makePackage(packageDir, "fix4", product("prod01") + property("ProductVersion", "9.2"));
		File metadata = new File(packageDir, "fix4.xml");
		// Replaces every md5 attribute with a different digest, so the check against the zip
		// content fails and a.txt keeps v1.
		write(metadata, read(metadata).replaceAll("md5=\"[0-9a-f]+\"", "md5=\"0123456789abcdef0123456789abcdef\""));
		assertEquals(MITController.FAILED, run("-sashome", sasHome.getPath(), "-file", buildFile.getPath()));
		assertEquals("v1", read(new File(sasHome, "a.txt")));
		assertTrue(view.getReportText().contains("Installation failed: The archive " + new File(packageDir, "fix4.zip")));
	}

	@Test
	public void chainFileRunsEachBuildFileAndRollsThemBack() throws Exception {
		File first = folder.newFolder("first");
		entry("one.txt", "one", "true", "NONE", "na");
		makePackage(first, "one", product("prod01") + property("ProductVersion", "9.2"));
		File second = folder.newFolder("second");
		entry("two.txt", "two", "true", "NONE", "na");
		makePackage(second, "two", product("prod02") + property("ProductVersion", "9.2"));
		// The chain file lists build files relative to its own folder; the blank line between them
		// must be skipped.
		File chain = write(new File(folder.getRoot(), "chain.txt"), "first/install.xml\n\nsecond/install.xml\n");
		assertEquals(MITController.SUCCESS, run("-sashome", sasHome.getPath(), "-chainFile", chain.getPath()));
		assertEquals("one", read(new File(sasHome, "one.txt")));
		assertEquals("two", read(new File(sasHome, "two.txt")));
		List<String> rollback = recordedRollback();
		// recordedRollback drops java, -jar and the jar, so index 2 is the third argument after
		// them; the rollback command keeps -chainFile rather than single build files.
		assertEquals("-chainFile", rollback.get(2));
		assertEquals(MITController.SUCCESS, runRecordedRollback());
		assertFalse(new File(sasHome, "one.txt").exists());
		assertFalse(new File(sasHome, "two.txt").exists());
	}

	@Test
	public void entryOwnerAndGroupAreApplied() throws Exception {
		// Only root can give a file to another owner, so the test is skipped for any other user.
		assumeTrue("chown needs root", "root".equals(System.getProperty("user.name")));
		packageDir = folder.newFolder("pkg");
		// Passing owner= in the extra attributes stops the fixture from adding owner na and group
		// na, so the entry carries nobody and nogroup.
		entry("owned.txt", "owned", "true", "NONE", "na", " owner=\"nobody\" group=\"nogroup\"");
		buildFile = makePackage(packageDir, "fix5", product("prod01") + property("ProductVersion", "9.2"));
		assertEquals(MITController.SUCCESS, run("-sashome", sasHome.getPath(), "-file", buildFile.getPath()));
		PosixFileAttributes owned = Files.readAttributes(new File(sasHome, "owned.txt").toPath(), PosixFileAttributes.class);
		assertEquals("nobody", owned.owner().getName());
		assertEquals("nogroup", owned.group().getName());
	}

	@Test
	public void missingSasHomeIsAUsageError() throws Exception {
		// Clears SASHome, which recordedLevels in the registry tests sets; with no -sashome
		// argument either, the run returns USAGE.
		System.clearProperty("SASHome");
		assertEquals(MITController.USAGE, run("-file", "install.xml"));
	}
}

/*
 * Runs UpdateAppServerFiles through the installer on sasfound. The product home holds a jboss,
 * websphere and weblogic variant of web.xml, another of each for ds.xml under configuration, and a
 * plain web.xml. The server comes from products that base installs registered or, when none are
 * registered, from a vpd.script line. The tests check which variant becomes the plain file, that
 * the other variants go, and what the report says when no single choice is possible.
 */
package com.ralnoro.tools.maint.mit.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.tools.maint.mit.InstallerFixture;
import com.ralnoro.tools.maint.mit.MITController;
import com.ralnoro.tools.maint.mit.SASController;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * UpdateAppServerFiles as a task of a maintenance build file: the web application servers are
 * products that base installs record in the deployment registry stand-in, or lines of vpd.script.
 */
public class UpdateAppServerFilesJobsTest extends InstallerFixture {

	private File productHome;

	@Before
	public void productWithEveryVariant() throws Exception {
		useRegistryStandIn();
		productHome = new File(sasHome, "SASFoundation/9.2");
		for (String server : new String[] { "jboss", "websphere", "weblogic" }) {
			write(new File(productHome, server + ".web.xml"), server + " web");
			write(new File(productHome, "configuration/" + server + ".ds.xml"), server + " ds");
		}
		write(new File(productHome, "web.xml"), "plain web");
		// Server products are registered later by the tests themselves, with no properties of
		// their own.
		register("sasfound", property("RelativeProductHome", "SASFoundation/9.2"));
	}

	private void register(String product, String more) throws Exception {
		// newFolder gives each build file its own folder, so several registrations in one test
		// don't overwrite each other.
		File buildFile = write(new File(folder.newFolder(), "install.xml"), "<install>" + product(product)
				+ property("ProductVersion", "9.2") + more + "</install>");
		assertEquals(MITController.SUCCESS, run("-sashome", sasHome.getPath(), "-file", buildFile.getPath()));
	}

	private int update() throws Exception {
		File buildFile = write(new File(folder.newFolder(), "install.xml"), "<install>" + product("sasfound")
				+ property("RequiredProductVersion", "9.2") + property("RequiredMaintVersion", "0") + property("MaintVersion", "1")
				+ "<task class=\"" + UpdateAppServerFiles.class.getName() + "\"/></install>");
		return run("-sashome", sasHome.getPath(), "-file", buildFile.getPath());
	}

	private String[] files(String dir) {
		// Names are sorted so the comparisons don't depend on the order the file system lists them
		// in.
		String[] names = new File(productHome, dir).list((d, name) -> name.endsWith(".xml"));
		Arrays.sort(names);
		return names;
	}

	@Test
	public void theRegisteredServersVariantsWinAndTheOthersGo() throws Exception {
		register("weblogic", "");
		assertEquals(MITController.SUCCESS, update());
		// Only the plain web.xml remains, now holding the weblogic content.
		assertEquals(Arrays.asList("web.xml"), Arrays.asList(files(".")));
		assertEquals("weblogic web", read(new File(productHome, "web.xml")));
		assertEquals(Arrays.asList("ds.xml"), Arrays.asList(files("configuration")));
		assertEquals("weblogic ds", read(new File(productHome, "configuration/ds.xml")));
	}

	@Test
	public void aFileThatCanNotBeReplacedFailsTheRun() throws Exception {
		// A non-empty folder at configuration/ds.xml keeps the weblogic variant from taking that
		// name.
		new File(productHome, "configuration/ds.xml/kept").mkdirs();
		register("weblogic", "");
		assertEquals(MITController.FAILED, update());
		assertTrue(view.getReportText().contains("Installation failed: The file " + productHome + "/configuration/ds.xml could not be written."));
	}

	@Test
	public void twoRegisteredServersLeaveEveryVariantAndTheLastMatchIsReported() throws Exception {
		register("weblogic", "");
		register("jboss", "");
		assertEquals(MITController.SUCCESS, update());
		// No file is renamed or removed: four web files and the three ds variants remain.
		assertEquals(4, files(".").length);
		assertEquals(3, files("configuration").length);
		SASController controller = MITController.defaultController().getSASController();
		// jboss, the server registered last, is the one reported. Both flags tell that more than
		// one was found.
		assertEquals("jboss", controller.getAppServerType(true));
		assertTrue(controller.getMultipleAppServersFoundInRegistry());
		assertFalse(controller.getNoAppServerFoundInRegistry());
	}

	@Test
	public void withNoneRegisteredVpdScriptNamesTheServer() throws Exception {
		// With no server registered, the products row in vpd.script under Gen1/_vpddb that names
		// websphere decides the choice.
		write(new File(sasHome, "Gen1/_vpddb/vpd.script"), "\nINSERT INTO products VALUES('vjr -  websphere 6.1')\n");
		assertEquals(MITController.SUCCESS, update());
		assertEquals("websphere web", read(new File(productHome, "web.xml")));
		assertEquals(Arrays.asList("ds.xml"), Arrays.asList(files("configuration")));
	}

	@Test
	public void withNoServerFoundAnywhereTheRunFails() throws Exception {
		assertEquals(MITController.FAILED, update());
		assertTrue(view.getReportText().contains("Installation failed: The web application server could not be determined."));
		// All four web files are left in place when the run fails.
		assertEquals(4, files(".").length);
	}
}

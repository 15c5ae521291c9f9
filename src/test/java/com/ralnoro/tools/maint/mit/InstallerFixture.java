package com.ralnoro.tools.maint.mit;

import static org.junit.Assume.assumeFalse;

import com.ralnoro.tools.maint.mit.view.SwingView;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Makes a SAS Home, packages and build files in a temporary folder and runs the installer on
 * them as main does. The window needs a display: run under xvfb-run.
 */
public abstract class InstallerFixture {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected File sasHome;
	protected SwingView view;
	private final List<String> entries = new ArrayList<String>();
	private final List<String[]> contents = new ArrayList<String[]>();

	@Before
	public void makeSasHome() throws Exception {
		assumeFalse("the installer's window needs a display", GraphicsEnvironment.isHeadless());
		sasHome = folder.newFolder("sashome");
		System.setProperty("IgnoreDeploymentRegistry", "true");
	}

	@After
	public void closeWindow() {
		System.clearProperty("IgnoreDeploymentRegistry");
		if (view != null)
			view.dispose();
	}

	/** Places the deployment registry stand-in's jar (made by mvn package) in SAS Home. */
	protected void useRegistryStandIn() throws Exception {
		System.clearProperty("IgnoreDeploymentRegistry");
		File[] built = new File("target").listFiles((dir, name) -> name.endsWith("-deploymntreg.jar"));
		File jar = new File(sasHome, "deploymntreg/sas.tools.deploymntreg.jar");
		jar.getParentFile().mkdirs();
		Files.copy(built[0].toPath(), jar.toPath());
	}

	protected File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	protected String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Adds a file entry to the next package; content null for a DELETE entry. */
	protected void entry(String name, String content, String isnew, String compareby, String equate) throws Exception {
		entry(name, content, isnew, compareby, equate, "");
	}

	/** Adds a file entry with more attributes, such as altDests="..." or owner and group, to the next package. */
	protected void entry(String name, String content, String isnew, String compareby, String equate, String more) throws Exception {
		String md5 = "";
		if (content != null) {
			contents.add(new String[] { name, content });
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			md5 = " md5=\"" + hex + "\"";
		}
		entries.add("<entry name=\"" + name + "\" type=\"file\" compareby=\"" + compareby + "\" equate=\"" + equate
				+ "\" isnew=\"" + isnew + "\" permissions=\"644\"" + (more.contains(" owner=") ? "" : " owner=\"na\" group=\"na\"") + " backup=\"true\"" + md5 + more + "/>");
	}

	/** Writes the package base.xml and base.zip, and its build file, into dir. */
	protected File makePackage(File dir, String base, String properties) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, base + ".zip")));
		for (String[] content : contents) {
			zip.putNextEntry(new ZipEntry(content[0]));
			zip.write(content[1].getBytes(StandardCharsets.UTF_8));
		}
		zip.close();
		write(new File(dir, base + ".xml"), "<zip><contents>" + String.join("", entries) + "</contents></zip>");
		entries.clear();
		contents.clear();
		return write(new File(dir, "install.xml"), "<install>" + properties
				+ "<task class=\"com.ralnoro.tools.maint.mit.tasks.ZipExtractor\" filename=\"" + base
				+ ".xml\" action=\"ROLLBACK\" package_target=\"9.2\"/></install>");
	}

	protected static String property(String name, String value) {
		return "<property name=\"" + name + "\" value=\"" + value + "\"/>";
	}

	protected static String product(String code) {
		return property("12ByteCode", code) + property("host", "lax") + property("ProductLanguage", "en")
				+ property("CreateBackupLoc", "true");
	}

	/** Runs the installer with main's arguments; the window's text lands in view. */
	protected int run(String... args) {
		if (view != null)
			view.dispose();
		MITController controller = new MITController();
		int status = controller.run(args);
		view = (SwingView) controller.getView();
		return status;
	}

	/** The arguments of the last rollback command recorded in uninstall.xml, after java -jar jar. */
	protected List<String> recordedRollback() throws Exception {
		String uninstall = read(new File(sasHome, "InstallMisc/uninstall.xml"));
		String command = uninstall.substring(uninstall.lastIndexOf("<rollback>") + 10, uninstall.lastIndexOf("</rollback>"));
		List<String> args = new ArrayList<String>();
		Matcher token = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(command.replace("&quot;", "\""));
		while (token.find())
			args.add(token.group(1) != null ? token.group(1) : token.group(2));
		return args.subList(3, args.size());
	}

	protected int runRecordedRollback() throws Exception {
		List<String> args = new ArrayList<String>(recordedRollback());
		args.add("-uninstall");
		return run(args.toArray(new String[0]));
	}
}

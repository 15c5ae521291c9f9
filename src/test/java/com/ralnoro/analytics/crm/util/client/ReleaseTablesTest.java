/*
 * Tests releasetables through UtilitiesRun with the cutoff "Jan 15, 2020". The tests cover
 * releasing the node tables of campaigns in each business context, list-only mode, the cutoff
 * boundary, an empty business context, and argument errors. The default locale is set to US before
 * each test and restored after it, because both the -deldate value and the printed dates use that
 * form. releaseTables adds any extra options after the fixed ones, so a repeated option comes
 * last.
 */
package com.ralnoro.analytics.crm.util.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReleaseTablesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The field is set when the test instance is built, before setUp changes the default, so
	 * tearDown can put back the original locale.
	 */
	private final Locale _locale = Locale.getDefault();
	private UtilitiesRun _utilities;

	@Before
	public void setUp() throws Exception {
		Locale.setDefault(Locale.US);
		_utilities = new UtilitiesRun(folder);
	}

	@After
	public void tearDown() {
		Locale.setDefault(_locale);
	}

	private String releaseTables(String... more) {
		String[] args = { "-releasetables", "-userid", "alice", "-password", "secret", "-deldate", "Jan 15, 2020" };
		String[] all = new String[args.length + more.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		return _utilities.run(all);
	}

	@Test
	public void releasesTheTablesOfOldMaFlowCampaignsInEveryBusinessContext() throws Exception {
		String out = releaseTables();
		assertEquals(0, _utilities.status);
		// Spring Sale has seven tables; they are printed in rows, and the last row ends with "T6
		// T7" and trailing spaces.
		assertTrue(out, out.contains("7 table(s) of Spring Sale in \\Campaigns\\Seasonal, business context Retail"));
		assertTrue(out, out.contains("    MATables.T6 MATables.T7   \n"));
		// Each skipped campaign is printed with its reason, here not an maFlow or read-only.
		assertTrue(out, out.contains("Skipped Web Offers in \\Campaigns (last changed Dec 1, 2019): not an maFlow"));
		assertTrue(out, out.contains("Skipped Locked in Campaigns: read-only."));
		assertTrue(out, out.contains("2 table(s) of Bulk Deals in \\Trade, business context Wholesale"));
		assertTrue(out, out.contains("Done: 3 campaign(s) processed in 2 business context(s); 3 campaign(s) and 0"));
		String data = _utilities.data();
		// The closing quote in the search stops "MATables.T1" from matching the kept
		// "MATables.T10".
		for (String released : new String[] { "T1", "T7", "T8", "W1", "W2" }) {
			assertFalse(released, data.contains("\"MATables." + released + "\""));
		}
		assertTrue(data.contains("\"MATables.T10\""));

		// A second run finds no tables left to release for Spring Sale.
		out = releaseTables();
		assertTrue(out, out.contains("0 table(s) of Spring Sale"));
	}

	@Test
	public void cutoffTakesTheDayItselfButNotLaterThatDay() {
		// New Year's table is counted, while Late Offers, last changed at 10:30 AM on the cutoff
		// day, is skipped as being after the cutoff.
		String out = releaseTables("-listonly");
		assertTrue(out, out.contains("1 table(s) of New Year"));
		assertTrue(out, out.contains("Skipped Late Offers in \\Campaigns: last changed Jan 15, 2020 10:30 AM, after"));
	}

	@Test
	public void listOnlyLeavesTheTablesInPlace() throws Exception {
		String before = _utilities.data();
		// -bcname limits the run to Wholesale, and Retail is reported as skipped.
		String out = releaseTables("-listonly", "-bcname", "Wholesale");
		assertTrue(out, out.contains("The tables are only listed, not released."));
		assertTrue(out, out.contains("Business context Retail skipped."));
		assertTrue(out, out.contains("    MATables.W1 MATables.W2   "));
		assertTrue(out, out.contains("Done: 1 campaign(s) processed in 1 business context(s); 0 campaign(s) and 1"));
		// List-only mode must leave the file byte for byte unchanged.
		assertEquals(before, _utilities.data());
	}

	@Test
	public void aBusinessContextWithoutCampaignsIsPassedOver() throws Exception {
		_utilities.edit("<campaignserver debugkey=\"C0FFEE\">",
				"<campaignserver debugkey=\"C0FFEE\"><businesscontext id=\"BC0003\" name=\"Empty\"/>");
		String out = releaseTables("-listonly");
		assertTrue(out, out.contains("0 campaign(s) in business context Empty."));
		// The empty context still counts, raising the number of business contexts to 3.
		assertTrue(out, out.contains("Done: 3 campaign(s) processed in 3 business context(s)"));
	}

	@Test
	public void badArgumentsPrintTheirMessageAndTheHelp() {
		// With no -deldate, the run prints the error and the help, which lists "-deldate <value>".
		String out = _utilities.run("releasetables", "-userid", "alice", "-password", "secret");
		assertTrue(out, out.contains("A cutoff date (-deldate) is needed."));
		assertTrue(out, out.contains("-deldate <value>"));
		// -deldate now appears twice, and the message shows that the later value, which is not in
		// US form, is the one that gets read.
		out = releaseTables("-deldate", "15/01/2020");
		assertTrue(out, out.contains("The date \"15/01/2020\" can't be read"));
		// -help alone prints only the help text, with no messages about missing options.
		out = _utilities.run("-RELEASETABLES", "-help");
		assertTrue(out, out.startsWith("Release tables: lists the node tables"));
		assertFalse(out, out.contains("is needed"));
		// A missing user id stops the run before anything is fetched.
		out = _utilities.run("-releasetables", "-password", "secret", "-deldate", "Jan 15, 2020");
		assertTrue(out, out.contains("A user id (-userid) is needed."));
		assertFalse(out, out.contains("Fetching"));
	}
}

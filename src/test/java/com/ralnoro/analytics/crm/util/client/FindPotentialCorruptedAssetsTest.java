/*
 * Tests findcorruptassets through UtilitiesRun. With calcitems, exactly two flows are reported as
 * potential problem assets. Adding a business context with no campaigns changes nothing, and
 * without calcitems nothing is reported. findCorruptAssets asserts status 0 and returns only the
 * text printed before "Processing complete.", because the list printed after that line also holds
 * earlier runs' hits.
 */
package com.ralnoro.analytics.crm.util.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FindPotentialCorruptedAssetsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private UtilitiesRun _utilities;

	@Before
	public void setUp() throws Exception {
		_utilities = new UtilitiesRun(folder);
	}

	/**
	 * @return what the run printed before its "complete" line (the list after it keeps earlier
	 *         runs' hits)
	 */
	private String findCorruptAssets(String... more) {
		String[] args = { "findcorruptassets", "-userid", "alice", "-password", "secret", "clevel", "2" };
		String[] all = new String[args.length + more.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		String out = _utilities.run(all);
		assertEquals(out, 0, _utilities.status);
		assertTrue(out, out.contains("Processing complete.\n"));
		// Cutting the text at the complete line keeps only this run's own findings.
		return out.substring(0, out.indexOf("Processing complete.\n"));
	}

	@Test
	public void calcitemsReportsFlowsWithTwoItemsChangedInTheWindowItsEdgesIncluded() {
		String found = findCorruptAssets("calcitems");
		assertTrue(found, found.contains("Potential Problem Asset: \\Flows\\Scoring\n"));
		assertTrue(found, found.contains("Potential Problem Asset: \\Flows\\Models\\Churn Model\n"));
		// Splitting on "Potential" and subtracting one counts the reports, which must be exactly
		// two.
		assertEquals(found, 2, found.split("Potential").length - 1);
	}

	@Test
	public void aBusinessContextWithoutCampaignsIsPassedOver() throws Exception {
		// Puts an empty business context, BC0003, as the first child of the campaign server.
		_utilities.edit("<campaignserver debugkey=\"C0FFEE\">",
				"<campaignserver debugkey=\"C0FFEE\"><businesscontext id=\"BC0003\" name=\"Empty\"/>");
		String found = findCorruptAssets("calcitems");
		assertEquals(found, 2, found.split("Potential").length - 1);
	}

	@Test
	public void withoutCalcitemsNothingIsReported() {
		assertFalse(findCorruptAssets().contains("Potential"));
	}
}

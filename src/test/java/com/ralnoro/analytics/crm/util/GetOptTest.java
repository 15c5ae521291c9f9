/*
 * Tests GetOpt's two ways of declaring options: enum constants through buildOption, and numbered
 * options through addOption. Arguments match their option in any case, with or without a leading
 * dash, and an option that takes a parameter consumes the next argument. An argument that matches
 * no enum option is returned as a plain Argument. Malformed input prints the problem and the help,
 * then throws IllegalArgumentException.
 */
package com.ralnoro.analytics.crm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class GetOptTest {

	private enum Arguments {
		USERID, LISTONLY
	}

	/**
	 * Option 2 is declared with its dash yet still matches "bcname"; option 4 has no help text, so
	 * it is left out of the printed help.
	 */
	private static GetOpt numbered() {
		GetOpt opts = new GetOpt("Numbered options", false);
		opts.addOption(1, "dbcsconvert", false, false, "the trigger");
		opts.addOption(2, "-bcname", true, true, "a business context");
		opts.addOption(3, "clevel", true, false, "threads");
		opts.addOption(4, "magic", true, true, null);
		return opts;
	}

	@Test
	public void enumOptionsMatchInAnyCaseWithOrWithoutDashAndPassOverTheRest() {
		GetOpt opts = new GetOpt("Enum options", true);
		opts.buildOption(Arguments.USERID).takesParameter(GetOpt.ParamOptional.NOT_OPTIONAL).setHelp("user");
		opts.buildOption(Arguments.LISTONLY).setHelp("list");
		// "-listonly" is consumed as USERID's required parameter even though it looks like an
		// option; "listOnly" then matches LISTONLY.
		opts.parseArgsExitOnFail(new String[] { "-UserId", "-listonly", "listOnly", "-other" });

		GetOpt.EnumArgument userid = (GetOpt.EnumArgument) opts.getNextOption();
		assertSame(Arguments.USERID, userid.getEnumeration());
		assertEquals("-listonly", userid.getParameter());
		assertSame(Arguments.LISTONLY, ((GetOpt.EnumArgument) opts.getNextOption()).getEnumeration());
		GetOpt.Argument other = opts.getNextOption();
		assertFalse(other instanceof GetOpt.EnumArgument);
		assertEquals("-other", other.getParameter());
		assertFalse(opts.hasMoreOptions());
		// Once the arguments run out, getNextOption gives null.
		assertNull(opts.getNextOption());
	}

	@Test
	public void numberedOptionsMatchTheirNameWithOrWithoutDash() {
		GetOpt opts = numbered();
		// Traced: "-DBCSCONVERT" gives 1 with no parameter; "bcname" "Retail" gives 2 with Retail;
		// "-clevel" gives 3 with null, since "magic" is the next option's name; "magic" "k" gives
		// 4 with k.
		opts.parseArgsExitOnFail(new String[] { "-DBCSCONVERT", "bcname", "Retail", "-clevel", "magic", "k" });
		int[] nums = { 1, 2, 3, 4 };
		String[] params = { null, "Retail", null, "k" };
		for (int i = 0; i < nums.length; i++) {
			GetOpt.Argument argument = opts.getNextOption();
			assertEquals(nums[i], argument.getOptionNum());
			assertEquals(params[i], argument.getParameter());
		}
	}

	@Test
	public void malformedArgumentsPrintTheProblemAndTheHelpAndFail() {
		// A required value that is missing and an unknown option must both fail.
		for (String[] args : new String[][] { { "-bcname" }, { "-nosuch" } }) {
			PrintStream out = System.out;
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			// System.out is swapped for a buffer to capture the help; the finally block restores
			// it even when an assertion fails.
			System.setOut(new PrintStream(printed, true));
			try {
				numbered().parseArgsExitOnFail(args);
				fail("parsed " + args[0]);
			} catch (IllegalArgumentException e) {
				String help = printed.toString();
				// The output begins with the exception's message, a newline, then the title given
				// to the constructor.
				assertTrue(help, help.startsWith(e.getMessage() + "\nNumbered options\n"));
				// Each help line is two spaces, then the name with "<value>" padded to a column,
				// then the help text.
				assertTrue(help, help.contains("  -bcname <value>          a business context\n"));
				assertTrue(help, help.contains("  -dbcsconvert             the trigger\n"));
				assertFalse(help, help.contains("magic"));
			} finally {
				System.setOut(out);
			}
		}
	}
}

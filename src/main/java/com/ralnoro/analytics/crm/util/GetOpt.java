package com.ralnoro.analytics.crm.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses command line options. Options are declared either from the constants of an enum
 * ({@link #buildOption(Enum)}, whose arguments are {@link EnumArgument}s) or by number
 * ({@link #addOption(int, String, boolean, boolean, String)}). An argument matches an option's
 * name in any case, with or without a leading "-", whether or not the name was declared with one.
 */
public class GetOpt {

	/** Whether an option's parameter must be given. */
	public enum ParamOptional {
		NOT_OPTIONAL, OPTIONAL
	}

	/**
	 * A declared option; the builder methods return it for chaining.
	 */
	public static class Option {

		private final int _num;
		private final String _name;
		private final Enum<?> _enumeration;
		private boolean _takesParameter = false;
		private boolean _paramMandatory = false;
		private String _help = null;

		private Option(int num, String name, Enum<?> enumeration) {
			_num = num;
			_name = name.startsWith("-") ? name.substring(1) : name;
			_enumeration = enumeration;
		}

		/**
		 * The option takes the next argument as its parameter; an optional parameter is taken
		 * only when the next argument is no option.
		 */
		public Option takesParameter(ParamOptional optional) {
			_takesParameter = true;
			_paramMandatory = (optional == ParamOptional.NOT_OPTIONAL);
			return this;
		}

		/**
		 * Marks the parameter as a secret, such as a password. GetOpt never prints parameters, so
		 * the mark changes nothing here.
		 */
		public Option needsEncoding() {
			return this;
		}

		/**
		 * @param help the option's line in the help, null to leave the option out of the help
		 */
		public Option setHelp(String help) {
			_help = help;
			return this;
		}
	}

	/**
	 * An option found among the arguments, or with option number 0 an argument that matched none.
	 */
	public static class Argument {

		private final Option _option;
		private final String _parameter;

		private Argument(Option option, String parameter) {
			_option = option;
			_parameter = parameter;
		}

		public int getOptionNum() {
			return (_option == null) ? 0 : _option._num;
		}

		/**
		 * @return the option's parameter, null when it has none; for an unmatched argument the
		 *         argument itself
		 */
		public String getParameter() {
			return _parameter;
		}
	}

	/**
	 * An argument of an option declared from an enum constant.
	 */
	public static class EnumArgument extends Argument {

		private EnumArgument(Option option, String parameter) {
			super(option, parameter);
		}

		public Enum<?> getEnumeration() {
			return ((Argument) this)._option._enumeration;
		}
	}

	private final String _description;
	private final boolean _passOverUnknown;
	private final List<Option> _options = new ArrayList<Option>();
	private final List<Argument> _arguments = new ArrayList<Argument>();
	private int _next = 0;

	/**
	 * @param description the first line of the help
	 * @param passOverUnknown true hands on arguments that match no option as {@link Argument}s with
	 *            option number 0; false makes them fail the parse
	 */
	public GetOpt(String description, boolean passOverUnknown) {
		_description = description;
		_passOverUnknown = passOverUnknown;
	}

	/**
	 * Declares the option named by the constant in lower case, such as "-userid" for USERID.
	 */
	public Option buildOption(Enum<?> enumeration) {
		Option option = new Option(enumeration.ordinal(), enumeration.name().toLowerCase(), enumeration);
		_options.add(option);
		return option;
	}

	/**
	 * Declares a numbered option.
	 *
	 * @param help the option's line in the help, null to leave the option out of the help
	 */
	public void addOption(int num, String name, boolean takesParam, boolean paramMandatory, String help) {
		Option option = new Option(num, name, null).setHelp(help);
		if (takesParam) {
			option.takesParameter(paramMandatory ? ParamOptional.NOT_OPTIONAL : ParamOptional.OPTIONAL);
		}
		_options.add(option);
	}

	/**
	 * Parses the arguments. On an unknown option (unless passed over) or a missing parameter it
	 * prints the problem and the help, and throws.
	 *
	 * @throws IllegalArgumentException on malformed arguments, which ends the utility
	 */
	public void parseArgsExitOnFail(String[] args) {
		try {
			for (int i = 0; i < args.length; i++) {
				Option option = find(args[i]);
				if (option == null) {
					if (!_passOverUnknown) {
						throw new IllegalArgumentException("Unknown argument: " + args[i]);
					}
					_arguments.add(new Argument(null, args[i]));
					continue;
				}
				String parameter = null;
				if (option._takesParameter) {
					if (i + 1 < args.length && (option._paramMandatory || find(args[i + 1]) == null)) {
						parameter = args[++i];
					} else if (option._paramMandatory) {
						throw new IllegalArgumentException("The option -" + option._name + " needs a value");
					}
				}
				_arguments.add((option._enumeration == null) ? new Argument(option, parameter)
						: new EnumArgument(option, parameter));
			}
		} catch (IllegalArgumentException e) {
			printHelp(e);
			throw e;
		}
	}

	private Option find(String arg) {
		String name = arg.startsWith("-") ? arg.substring(1) : arg;
		for (Option option : _options) {
			if (option._name.equalsIgnoreCase(name)) {
				return option;
			}
		}
		return null;
	}

	public boolean hasMoreOptions() {
		return _next < _arguments.size();
	}

	/**
	 * @return the next argument found, null when there are no more
	 */
	public Argument getNextOption() {
		return hasMoreOptions() ? _arguments.get(_next++) : null;
	}

	/**
	 * Prints the problem, when there is one, then the description and a line for each option that
	 * has help.
	 */
	public void printHelp(Exception problem) {
		if (problem != null) {
			System.out.println(problem.getMessage());
		}
		System.out.println(_description);
		for (Option option : _options) {
			if (option._help != null) {
				String usage = "-" + option._name + (option._takesParameter ? " <value>" : "");
				System.out.println(String.format("  %-24s %s", usage, option._help));
			}
		}
	}
}

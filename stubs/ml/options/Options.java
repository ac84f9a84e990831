/*
 * Stand-in for the outside command-line library ml.options, which no package registry serves.
 * It holds only the members this project calls.
 */
package ml.options;

import java.util.HashSet;
import java.util.Set;

/**
 * Checks command-line arguments against an option set: every "-name" argument must be an added
 * option, and the remaining arguments must number exactly dataCount.
 */
public class Options {
	public enum Multiplicity {
		ZERO_OR_ONE
	}

	private final String[] args;
	private final int dataCount;
	private final OptionSet set = new OptionSet();

	public Options(String[] args, int dataCount) {
		this.args = args;
		this.dataCount = dataCount;
	}

	public OptionSet getSet() {
		return set;
	}

	/**
	 * Sorts the arguments into options and data; false for an unknown or repeated option, or a
	 * data count other than the one given.
	 */
	public boolean check() {
		set.data.clear();
		Set<String> seen = new HashSet<String>();
		for (String arg : args) {
			if (arg.startsWith("-") && arg.length() > 1) {
				String name = arg.substring(1);
				if (!set.options.contains(name) || !seen.add(name))
					return false;
			} else
				set.data.add(arg);
		}
		return set.data.size() == dataCount;
	}
}

/*
 * Stand-in for the outside command-line library ml.options, which no package registry serves.
 * It holds only the members this project calls.
 */
package ml.options;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The options an Options object accepts, and after its check the data arguments in order. Each
 * option may be given at most once, as ZERO_OR_ONE, the only multiplicity, says.
 */
public class OptionSet {
	final Set<String> options = new HashSet<String>();
	final List<String> data = new ArrayList<String>();

	public OptionSet addOption(String name, Options.Multiplicity multiplicity) {
		options.add(name);
		return this;
	}

	public List<String> getData() {
		return data;
	}
}

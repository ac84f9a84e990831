package auch.text;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Text replacements read from a file, one pair a line: a regular expression, a tab, and its
 * replacement. A line without a tab deletes what its expression matches.
 */
public class ReplaceTable {
	private ArrayList<String[]> pairs = new ArrayList<String[]>();

	public ReplaceTable(File f) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(f));
		String s;
		while ((s = in.readLine()) != null) {
			String[] pair = s.split("\t", 2);
			pairs.add(pair.length == 2 ? pair : new String[] { pair[0], "" });
		}
		in.close();
	}

	/**
	 * Applies every pair in file order, as String.replaceAll does.
	 */
	public String replaceAll(String text) {
		for (String[] pair : pairs)
			text = text.replaceAll(pair[0], pair[1]);
		return text;
	}
}

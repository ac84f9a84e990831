/*
 * Stand-in for the outside phylogenetics library that provides the packages splits.*, which no
 * package registry serves. It holds only the members this project calls.
 */
package splits.nexus;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits NEXUS text into tokens: words, quoted labels, ';' and '='; comments in square brackets
 * are skipped. It reads lazily, one character at a time, so the reader may be used directly
 * before the first token is asked for.
 */
public class NexusStreamParser {
	private final Reader reader;
	private int pushedBack = -2;

	public NexusStreamParser(Reader reader) {
		this.reader = reader;
	}

	/**
	 * The next token; an IOException at the end of the input.
	 */
	public String nextToken() throws IOException {
		int c = read();
		while (c == '[' || Character.isWhitespace(c)) {
			if (c == '[')
				while ((c = read()) != ']' && c != -1);
			c = read();
		}
		if (c == -1)
			throw new IOException("unexpected end of nexus input");
		if (c == ';' || c == '=')
			return String.valueOf((char) c);
		StringBuilder sb = new StringBuilder();
		if (c == '\'') {
			// a doubled quote stands for one quote inside the label
			while ((c = read()) != -1) {
				if (c == '\'' && (c = read()) != '\'') {
					pushedBack = c;
					break;
				}
				sb.append((char) c);
			}
			return sb.toString();
		}
		while (c != -1 && c != ';' && c != '=' && c != '[' && !Character.isWhitespace(c)) {
			sb.append((char) c);
			c = read();
		}
		pushedBack = c;
		return sb.toString();
	}

	public void matchIgnoreCase(String expected) throws IOException {
		String token = nextToken();
		if (!token.equalsIgnoreCase(expected))
			throw new IOException("nexus: '" + expected + "' expected, found '" + token + "'");
	}

	/**
	 * Skips to the statement "BEGIN name;".
	 */
	public void findBlock(String name) throws IOException {
		String previous = "";
		for (String token = nextToken(); !(previous.equalsIgnoreCase("BEGIN") && token.equalsIgnoreCase(name)); token = nextToken())
			previous = token;
		matchIgnoreCase(";");
	}

	/**
	 * Reads the rest of a "DIMENSIONS NTAX=n;" statement and returns n.
	 */
	public int readDimensions() throws IOException {
		matchIgnoreCase("NTAX");
		matchIgnoreCase("=");
		int ntax = Integer.parseInt(nextToken());
		matchIgnoreCase(";");
		return ntax;
	}

	/**
	 * The label as a NEXUS token, in single quotes unless it is one plain word.
	 */
	public static String quote(String label) {
		if (label.matches("[A-Za-z0-9_.|-]+"))
			return label;
		return "'" + label.replace("'", "''") + "'";
	}

	private int read() throws IOException {
		int c = pushedBack;
		pushedBack = -2;
		return c == -2 ? reader.read() : c;
	}
}

/*
 * Reads and writes distance matrices and trees in PHYLIP and NEXUS text, and passes BLAST hits on
 * to a MeganFile. Each writer has a companion that runs it on a StringWriter and returns the text.
 * The PHYLIP reader looks at the first data row without consuming it, then chooses between a
 * free-form token parser and a line-based parser for PHYLIP 3.5x output. hashToAscii and
 * asciiToHash turn an int hash into a short base-36 string and back, so long taxon labels can be
 * replaced by IDs that fit PHYLIP's 10-character name field.
 */
package auch.misc;

import auch.blasthsp.HighScoringPair;
import auch.mgp.MeganFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import splits.core.SplitsException;
import splits.nexus.Distances;
import splits.nexus.NexusStreamParser;
import splits.nexus.Taxa;
import splits.nexus.Trees;

/** offers some i/o routines to output typical file formats like NEXUS or PHYLIP distances
	file
*/
public class FileFormats
{
	/**
	 * Writes the taxon count, then one row per taxon: the label with spaces turned into '_', then
	 * all ntax distances, each preceded by a space. When extended is false the label is padded or
	 * cut to exactly 10 characters. In that case hashIDs replaces the label with "HS" plus its
	 * base-36 hash and writes "id:label" lines to idFile when one is given. In extended mode the
	 * full label is kept and hashIDs has no effect.
	 */
	public static void writeDistancesPhylip(Taxa taxa, Distances distances, boolean extended, boolean hashIDs, Writer idFile, Writer out) throws Exception {
		/*
			10
		alpha1    0.000000    0.194522    0.320864    0.361453    0.210473    0.153838    0.150581    0.217465    0.281839    0.239925
		alpha2    0.194522    0.000000    0.261800    0.404270    0.255097    0.184267    0.201744    0.230550    0.302911    0.273459
		alpha3    0.320864    0.261800    0.000000    0.367437    0.930944    0.885336    0.704854    0.789560    0.923593    0.879448
		alpha4    0.361453    0.404270    0.367437    0.000000    0.851918    0.702760    0.945888    0.666202    0.414996    0.557878
		*/

		out.write(distances.getNtax() + "\n");
		// Locale.US and the explicit '.' keep output independent of the default locale. The
		// pattern forces at least one digit on each side of the point and allows at most seven
		// fraction digits, so 0 prints as "0.0" and 0.194522 as "0.194522".
		NumberFormat fmt = NumberFormat.getInstance(Locale.US);
		if (fmt instanceof DecimalFormat) {
			DecimalFormat decFormat = (DecimalFormat) fmt;
			DecimalFormatSymbols symbols = decFormat.getDecimalFormatSymbols();
			symbols.setDecimalSeparator('.');
			decFormat.setDecimalFormatSymbols(symbols);
			decFormat.applyPattern("#######0.0######");
		}
		for (int i=1;i<=distances.getNtax();i++) {
			String name = taxa.getLabel(i).replace(' ', '_');
			if (!extended) {
				if (hashIDs) {
					String orgname = name;
					// hashToAscii's input range, 10000 to 2^32+9999, gives 3 to 7 base-36 digits.
					// The hashed name therefore has 5 to 9 characters and is padded, never cut.
					name = "HS"+hashToAscii(name);
					if (idFile != null)
						idFile.write(String.format("%s:%s\n", name, orgname));
				}
				// The literal holds ten spaces, so substring(length) appends exactly 10 minus
				// length of them; "alpha1" gets four.
				if (name.length() < 10)
					name += "          ".substring(name.length());
				else if (name.length() > 10)
					name = name.substring(0, 10);
			}
			out.write(name);
			for (int j=1;j<=distances.getNtax();j++) {
				out.write(" "+fmt.format(distances.get(i, j)));
			}
			out.write("\n");
		}

	}

	/**
	 * Standard PHYLIP text with 10-character labels and no hashing.
	 */
	public static String getDistancesPhylipAsString(Taxa taxa, Distances distances) 
		throws Exception
	{
		StringWriter stringOut = new StringWriter();
		FileFormats.writeDistancesPhylip(taxa, distances, false, false, null, stringOut);
		return stringOut.toString();
	}

	/**
	 * Same layout, with optional hashed labels whose mapping lines go to idFile.
	 */
	public static String getDistancesPhylipAsString(Taxa taxa, boolean hashIDs, Writer idFile, Distances distances) 
		throws Exception
	{
		StringWriter stringOut = new StringWriter();
		FileFormats.writeDistancesPhylip(taxa, distances, false, hashIDs, idFile, stringOut);
		return stringOut.toString();
	}
	
	/**
	 * Extended form: full labels, no padding or cutting.
	 */
	public static String getDistancesExtendedPhylipAsString(Taxa taxa, Distances distances) 
		throws Exception
	{
		StringWriter stringOut = new StringWriter();
		FileFormats.writeDistancesPhylip(taxa, distances, true, false, null, stringOut);
		return stringOut.toString();
	}
	

	public static void readDistancesPhylip(Reader in0, Distances distances, Taxa taxa) 
		throws Exception
	{

		/*
			10
		alpha1    0.000000    0.194522    0.320864    0.361453    0.210473    0.153838    0.150581    0.217465    0.281839    0.239925
		alpha2    0.194522    0.000000    0.261800    0.404270    0.255097    0.184267    0.201744    0.230550    0.302911    0.273459
		alpha3    0.320864    0.261800    0.000000    0.367437    0.930944    0.885336    0.704854    0.789560    0.923593    0.879448
		alpha4    0.361453    0.404270    0.367437    0.000000    0.851918    0.702760    0.945888    0.666202    0.414996    0.557878
		*/


		BufferedReader in = new BufferedReader(in0);
		// The first line holds n, which sizes both distances and taxa before any row is read.
		int n = Integer.parseInt(in.readLine().trim());
		distances.setNtax(n);
		taxa.setNtax(n);
		// mark/reset lets the first data row be examined and then read again by the chosen parser;
		// that row must fit in the 65535-character mark limit.
		in.mark(65535);
		String probeLine = in.readLine();
		in.reset();
		// A first row containing " 0.000000 " (a six-decimal zero with a space on each side)
		// selects the tokenizer; anything else goes to the 3.5x line reader.
		if (probeLine.matches(".* 0\\.000000 .*")) {
			// Line ends are ignored, so a row may wrap over several lines. Labels must begin with
			// a letter or '_' to come out as word tokens, and parseNumbers turns each value into a
			// double.
			StreamTokenizer st = new StreamTokenizer(in);
			st.eolIsSignificant(false);
			st.parseNumbers();
			st.wordChars('_', '_');
			int row = 1;
			int col=0;
			while (true) {
				int token = st.nextToken();
				if (token == StreamTokenizer.TT_EOF)
					break;
				// col 0 is the label slot and cols 1..n are distances. After col n the next row
				// begins, and reading stops after row n even if tokens remain.
				if (col == 0) {
					if (token != StreamTokenizer.TT_WORD)
						throw new IllegalArgumentException("taxon must be a word token");
					taxa.setLabel(row, st.sval);
					col++;
					continue;
				}
				if (token != StreamTokenizer.TT_NUMBER)
					throw new IllegalArgumentException(String.format("distance entry must be a number token (%s)", st));
				distances.set(row,  col, st.nval);
				col++;
				if (col > n) {
					col = 0;
					row++;
					if (row > n)
						break;
				}
			}
			in.close();
		} else {
			readDistancesPhylip35x(in, distances, taxa);
			in.close();
		}
	}

	/**
	 * Expects each row on one line, split on runs of spaces with the label first. Field j goes to
	 * column j+toffset; toffset counts fields already split in two, so each split shifts later
	 * columns right by one.
	 */
	private static void readDistancesPhylip35x(BufferedReader in, Distances distances, Taxa taxa) throws Exception {
		int n = distances.getNtax();
		for (int i=1;i<=n;i++) {
			String[] pieces = in.readLine().split(" +");
			int toffset = 0;
			taxa.setLabel(i, pieces[0]);
			for (int j = 1; j<pieces.length; j++) {
				try {
					// Two numbers run together show up as two dots with digits or '-' between
					// them.
					if (!pieces[j].matches("[0-9-][0-9]*\\.[0-9-]+\\.[0-9]+")) {
						distances.set(i, j+toffset, Double.parseDouble(pieces[j]));
					} else {
						/* PHYLIP 3.5x has a bug that in some cases in cols 2+ there may be
						   2 numbers overlapping without a space (X.XXXXXX-2.56789):
							 123456789012345678901234567890123456789012345678901234567890123456789
								 4        0.0000000000-1.0000000  0.-1.0000000   0.0000000000-1.0
								 5-3.0620543953-2.9242180399  0.0000000000  0.-1.0000000-1.7693395776
								 6        0.0000000000-1.0000000  0.-1.0000000  -1.0000000   0.0000000000
							 1234567890123456789012345678901234567890123456789012345678901234567890
						   The workaround splits the field three characters before the last '.',
						   which must be six characters after the first '.'.
						*/
						System.err.println("overlapping fields: "+pieces[j]+" at taxa "+pieces[0]);
						System.err.println("this is a phylip output error, using workaround...");
						// The split point is three characters before the last '.' and must equal
						// six past the first '.', or a NumberFormatException is thrown. Example
						// "1.23456-10.5": last '.' at 10 gives 7, first '.' at 1 gives 7, so it
						// becomes 1.23456 and -10.5.
						int idx = pieces[j].lastIndexOf('.') - 3;
						if (idx != pieces[j].indexOf('.')+6) {
							System.err.println("workaround is not functioning!");
							throw new NumberFormatException("overlapping fields");
						}
						String sub1 = pieces[j].substring(0, idx);
						String sub2 = pieces[j].substring(idx);
						System.err.println("splitted: "+sub1+" "+sub2);
						distances.set(i, j+toffset,   Double.parseDouble(sub1));
						toffset++;
						distances.set(i, j+toffset, Double.parseDouble(sub2));
					}
				} catch (NumberFormatException e) {
					System.err.println(e.toString());
					System.err.println("in line starting with taxa "+pieces[0]);
					System.err.println("string: \""+pieces[j]+"\"\n");
					throw e;
				}
			}
		}
	
	}


	/**
	 * Writes the header line, then the taxa block, then the distances block, which is written
	 * against that taxa block.
	 */
	public static void writeDistancesNexus(Taxa taxa, Distances distances, Writer output) 
		throws IOException, SplitsException
	{
		output.write("#NEXUS\n");
		taxa.write(output);
		distances.write(output, taxa);
	}
	
	public static String getDistancesNexusAsString(Taxa taxa, Distances distances)throws IOException, SplitsException {
		StringWriter out = new StringWriter();
		FileFormats.writeDistancesNexus(taxa, distances, out);
		return out.toString();
	}
	
	/**
	 * Writes one "tree name=newick;" line per tree, numbered from 1. Text in square brackets is a
	 * NEXUS comment, so the block closes as END;.
	 */
	public static void writeTreesNexus(Trees trees, Taxa taxa, Writer output) throws IOException {
		output.write("#NEXUS\n\n");
		taxa.write(output);
		output.write("BEGIN trees;\n");
		for (int t = 1; t<=trees.getNtrees(); t++) {
			output.write("tree " + trees.getTreeName(t) + "=" + trees.getTree(t) + ";\n");
		}
		output.write("END [trees];\n");
	}
	
	public static String getTreesNexusAsString(Trees trees, Taxa taxa) throws IOException {
		StringWriter out = new StringWriter();
		FileFormats.writeTreesNexus(trees, taxa, out);
		return out.toString();
	}

	
	/**
	 * Joins all lines with their terminators dropped and nothing between them, so "a\nb" gives
	 * "ab", then closes the reader.
	 */
	public static String killnewlines(Reader in0) throws IOException {
		BufferedReader in = new BufferedReader(in0);
		String tl = "";
		String inputLine;
		while ((inputLine = in.readLine()) != null) {
			tl+=inputLine;
		}
		in.close();
		return tl;
	}
	
	/**
		reads a nexus file
	*/
	public static void readDistancesNexus(Reader in0, Distances distances, Taxa taxa) 
		throws Exception
	{
		BufferedReader in = new BufferedReader(in0);
		NexusStreamParser nexusIn = new NexusStreamParser(in);
		// The header line is taken straight from the BufferedReader. The taxa block is then parsed
		// before the distances block, which is read against that taxa block.
		if (!in.readLine().startsWith("#NEXUS"))
			throw new IOException("no valid nexus-file (Header missing)");
		taxa.read(nexusIn);
		distances.read(nexusIn, taxa);
		in.close();
	}
	
	/**
	 * Query ids are set before write, and close comes after write.
	 */
	public static void writeMeganHitsFile(Writer output, String meganFileName,  String query,  Iterator<HighScoringPair> hspIter, List<String> queryIds) throws IOException {
		MeganFile meganFile = new MeganFile(output, meganFileName, query);
		meganFile.setQueryIds(queryIds);
		meganFile.write(hspIter);
		meganFile.close();
	}

	/**
	 * Base-36 digits in ascending character order, which asciiToHash needs for
	 * Arrays.binarySearch.
	 */
	private static final char[] alNumChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	public static String hashToAscii(String s) {
		return hashToAscii(s.hashCode());
	}

	/**
	 * Shifts the signed hash into 10000..2^32+9999, so the value is never zero and the loop emits
	 * at least one digit. It then emits base-36 digits least significant first. Example:
	 * Integer.MIN_VALUE gives 10000 = 28 + 25·36 + 7·1296, which is "SP7".
	 */
	public static String hashToAscii(int hash) {
		long l = (long)hash - Integer.MIN_VALUE + 10000;
		StringBuilder sb = new StringBuilder();
		while (l != 0) {
			int idx = (int)(l % alNumChars.length);
			l /= alNumChars.length;
			sb.append(alNumChars[idx]);
		}
		return sb.toString();
	}

	/**
	 * Inverse of hashToAscii: it reads digits least significant first, then undoes the shift.
	 * "SP7" sums to 10000 and maps back to Integer.MIN_VALUE.
	 */
	public static int asciiToHash(String s) {
		long l = 0;
		long factor = 1;
		for (char c : s.toCharArray()) {
			l += factor * Arrays.binarySearch(alNumChars, c);
			factor *= alNumChars.length;
		}
		return (int)(l + Integer.MIN_VALUE - 10000);
	}
}

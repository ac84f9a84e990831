/*
 * Writes distance matrices in several PHYLIP layouts and reads them back, and checks the NEXUS
 * trees block and the hash/ASCII conversion behind hashed taxon names. Taxa and Distances are
 * indexed from 1.
 */
package auch.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import splits.nexus.Distances;
import splits.nexus.Taxa;
import splits.nexus.Trees;

class FileFormatsTest {

	/**
	 * Taxa with labels numbered 1..n in argument order.
	 */
	private static Taxa taxa(String... labels) throws Exception {
		Taxa taxa = new Taxa();
		taxa.setNtax(labels.length);
		for (int i = 0; i < labels.length; i++)
			taxa.setLabel(i + 1, labels[i]);
		return taxa;
	}

	/**
	 * Symmetric 2x2 matrix with 1/3 off the diagonal; the diagonal is never set and prints as 0.0.
	 */
	private static Distances distances() {
		Distances d = new Distances(2);
		d.set(1, 2, 1.0 / 3);
		d.set(2, 1, 1.0 / 3);
		return d;
	}

	@Test
	void extendedPhylipIsReadBack() throws Exception {
		String text = FileFormats.getDistancesExtendedPhylipAsString(taxa("a very long name", "b"), distances());
		// The extended layout keeps whole labels, spaces turned into underscores, and prints 1/3
		// as 0.3333333.
		assertEquals("2\na_very_long_name 0.0 0.3333333\nb 0.3333333 0.0\n", text);

		Taxa taxa = new Taxa();
		Distances d = new Distances();
		FileFormats.readDistancesPhylip(new StringReader(text), d, taxa);
		assertEquals("a_very_long_name", taxa.getLabel(1));
		assertEquals(0.3333333, d.get(2, 1));
	}

	@Test
	void tenColumnPhylipCutsOrHashesNames() throws Exception {
		// The ten-column layout cuts labels to ten characters and pads shorter ones with spaces.
		assertEquals("2\na_very_lon 0.0 0.3333333\nb          0.3333333 0.0\n",
				FileFormats.getDistancesPhylipAsString(taxa("a very long name", "b"), distances()));

		StringWriter ids = new StringWriter();
		// With hashing on, labels are replaced by codes and ids receives lines of code, colon and
		// original label; the code past its first two characters converts back to the label's
		// hashCode.
		String text = FileFormats.getDistancesPhylipAsString(taxa("a very long name", "b"), true, ids, distances());
		String hashed = ids.toString().split(":")[0];
		assertTrue(text.startsWith("2\n" + hashed + " ".repeat(10 - hashed.length()) + " 0.0"));
		assertEquals("a_very_long_name", ids.toString().split("[:\n]")[1]);
		assertEquals("a_very_long_name".hashCode(), FileFormats.asciiToHash(hashed.substring(2)));
	}

	@Test
	void readsTokenAndPhylip35xLayouts() throws Exception {
		Taxa taxa = new Taxa();
		Distances d = new Distances();
		// A row may continue on the next line, as alpha2's second value does.
		FileFormats.readDistancesPhylip(new StringReader("2\nalpha1    0.000000    0.194522\nalpha2    0.194522\n0.000000\n"), d, taxa);
		assertEquals("alpha2", taxa.getLabel(2));
		assertEquals(0.194522, d.get(2, 1));

		// "0.12345-10.5" holds two values with no space between them, read as 0.12345 and -10.5;
		// integers read as doubles. The same Taxa and Distances are refilled.
		FileFormats.readDistancesPhylip(new StringReader("3\nx 0.0 0.12345-10.5\ny 1 0 2\nz 2 2 0\n"), d, taxa);
		assertEquals("x", taxa.getLabel(1));
		assertEquals(0.12345, d.get(1, 2));
		assertEquals(-10.5, d.get(1, 3));
		assertEquals(2.0, d.get(3, 1));
	}

	@Test
	void nexusTreesBlockListsNamedTrees() throws Exception {
		Trees trees = new Trees();
		trees.addTree("t1", "((a,b),c)");
		String text = FileFormats.getTreesNexusAsString(trees, taxa("a", "b", "c"));

		assertTrue(text.startsWith("#NEXUS\n\n"));
		assertTrue(text.endsWith("BEGIN trees;\ntree t1=((a,b),c);\nEND [trees];\n"), text);
	}

	@Test
	void hashToAsciiAndBack() {
		// Both ends of the int range survive the round trip.
		assertEquals("SP7", FileFormats.hashToAscii(Integer.MIN_VALUE));
		assertEquals(Integer.MIN_VALUE, FileFormats.asciiToHash("SP7"));
		assertEquals(Integer.MAX_VALUE, FileFormats.asciiToHash(FileFormats.hashToAscii(Integer.MAX_VALUE)));
	}
}

/*
 * Runs TreeMeasure with -a on one Newick tree per test and compares the whole text printed to
 * standard output.
 */
package auch.phylo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TreeMeasureTest {

	/**
	 * System.out is swapped for a buffer while main runs and restored in finally, so later output
	 * is not captured.
	 */
	private static String measure(Path dir, String newick) throws Exception {
		Path tree = Files.writeString(dir.resolve("t.nwk"), newick);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out));
		try {
			TreeMeasure.main(new String[] { "-a", tree.toString() });
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	@Test
	void measuresRootedBinaryTree(@TempDir Path dir) throws Exception {
		assertEquals("Resolution: 1.000000\nBalance: 3.000000\ncherry: 0.500000\nInformation content: 3.906891\n",
				measure(dir, "(((a,b),c),d);"));
	}

	@Test
	void starTreeHasNoBalance(@TempDir Path dir) throws Exception {
		// A star tree has no resolved inner nodes: resolution 0, no balance value, and the
		// information content prints as -0.000000.
		assertEquals("Resolution: 0.000000\nBalance: input is no rooted binary tree\ncherry: 0.000000\nInformation content: -0.000000\n",
				measure(dir, "(a,b,c,d);"));
	}
}

/*
 * Runs Tree2DistanceMatrix on Newick files and the Utils helpers directly, checking path-length
 * distances, edge-count distances and min-max scaling on three-leaf trees.
 */
package auch.disttrans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import auch.misc.FileFormats;
import auch.phylo.Tree;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import splits.nexus.Distances;
import splits.nexus.Taxa;

class DistanceTransformTest {

	@Test
	void weightedTreeToPhylipFile(@TempDir Path dir) throws Exception {
		Path tree = Files.writeString(dir.resolve("t.nwk"), "((a:1,b:2):1,c d:1.5);");
		Path out = dir.resolve("d.phy");
		// Path lengths: a–b 1+2 = 3, a–c 1+1+1.5 = 3.5, b–c 2+1+1.5 = 4.5; the space in "c d"
		// becomes an underscore in the PHYLIP output.
		Tree2DistanceMatrix.main(new String[] { tree.toString(), out.toString() });

		assertEquals("3\na 0.0 3.0 3.5\nb 3.0 0.0 4.5\nc_d 3.5 4.5 0.0\n", Files.readString(out));
	}

	@Test
	void topologicalDistanceToNexusFile(@TempDir Path dir) throws Exception {
		Path tree = Files.writeString(dir.resolve("t.nwk"), "((a:1,b:2):1,c:1.5);");
		Path out = dir.resolve("d.NEX");
		// Counting edges, a–b is 2 and c–b is 3; taxa and distances are indexed from 1.
		Tree2DistanceMatrix.main(new String[] { "-topologicalDistance", tree.toString(), out.toString() });

		Taxa taxa = new Taxa();
		Distances dists = new Distances();
		FileFormats.readDistancesNexus(new FileReader(out.toFile()), dists, taxa);
		assertEquals(3, taxa.getNtax());
		assertEquals("c", taxa.getLabel(3));
		assertEquals(2.0, dists.get(1, 2));
		assertEquals(3.0, dists.get(3, 2));
		assertEquals(0.0, dists.get(3, 3));
	}

	@Test
	void normalizesMinMaxOverTreeDistances() throws Exception {
		Taxa taxa = new Taxa();
		// Path lengths are a–b 2 and a–c, b–c 8; 2/8 gives 0.25, so the zero diagonal acts as the
		// minimum and 8 as the maximum.
		Distances dists = Utils.normalizeMatrixMinMax(Utils.getDistanceMatrixFromTree(new Tree("((a:1,b:1):1,c:6);"), taxa));

		assertEquals(0.25, dists.get(1, 2));
		assertEquals(1.0, dists.get(2, 3));
		assertEquals(0.0, dists.get(3, 3));
	}
}

/*
 * JUnit tests of Tree: reading and writing Newick text with and without branch weights, cloning
 * nodes, paths between nodes, removing single-child inner nodes, and rebuilding a tree from its
 * splits.
 */
package auch.phylo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TreeTest {

	@Test
	void readsAndWritesNewickWithAndWithoutWeights() throws Exception {
		Tree t = new Tree("((a:1,b:2.5)x:1,c:1);");
		// The expected output drops the inner label x and gives the root weight 0.0.
		assertEquals("((a:1.0,b:2.5):1.0,c:1.0):0.0;", t.toNewick());
		assertEquals("((a,b),c);", t.toNewick(false));
		assertEquals(true, t.isWeighted());
		// Line breaks and tabs before ':' do not change the parsed weights.
		assertEquals("((a:1.0,b:2.0):1.0,c:1.5):0.0;", new Tree("((a:1,b:2)\n:1,\tc\n:1.5);").toNewick());
	}

	@Test
	void clonedNodesClimbToTheCopiedRoot() throws Exception {
		Node copy = (Node) new Tree("((a,b),c);").firstNode.clone();
		assertSame(copy, copy.searchSubNode("a").getRoot());
	}

	@Test
	void pathRunsUpToTheSharedNodeAndDown() throws Exception {
		Tree t = new Tree("((a:1,b:2.5):1,c:1);");
		Node root = t.getRootNode();
		Node a = root.searchSubNode("a"), c = root.searchSubNode("c");

		Node[] path = t.getPath(a, c);
		assertArrayEquals(new Node[] { a, a.parent, root, c }, path);
		// The length is the sum of the weights along the path: 1 for a, 1 for a's parent, and 1
		// for c.
		assertEquals(3.0, Tree.getPathLength(path));
	}

	@Test
	void deletingSingleChildNodesKeepsPathLengths() throws Exception {
		Tree t = new Tree("(((a:1):2,b:1):1,c:1);");
		t.deleteUnnecessaryInnerNodes(true);
		// Once a's single-child parent is removed, a's weight becomes 1 + 2 = 3.0, and b is
		// printed before a.
		assertEquals("((b:1.0,a:3.0):1.0,c:1.0):0.0;", t.toNewick());
	}

	@Test
	void treeRebuiltFromItsSplitsHasTheSameSplits() throws Exception {
		Tree t = new Tree("(((a,b),(c,d)),((e,f),g));");
		t.computeAllXSplits();
		Tree rebuilt = Tree.computeTreeFromXSplitSet(t.XSplits);

		assertEquals("(((e,f),g),((a,b),(d,c)));", rebuilt.toNewick(false));
		rebuilt.computeAllXSplits();
		rebuilt.XSplits.deleteTrivialXSplits();
		assertEquals(splits(t.XSplits), splits(rebuilt.XSplits));
	}

	/**
	 * Each split is reduced to whichever of its two side strings sorts first, and the list is
	 * sorted, so split order and side orientation do not affect equality.
	 */
	private static String splits(XSplitSet set) {
		String[] sides = new String[set.size()];
		for (int i = 0; i < set.size(); i++)
			sides[i] = set.BStrs.get(i).compareTo(set.AStrs.get(i)) < 0 ? set.BStrs.get(i) : set.AStrs.get(i);
		Arrays.sort(sides);
		return Arrays.toString(sides);
	}
}

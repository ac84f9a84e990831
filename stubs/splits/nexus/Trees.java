/*
 * Stand-in for the outside phylogenetics library that provides the packages splits.*, which no
 * package registry serves. It holds only the members this project calls.
 */
package splits.nexus;

import java.util.ArrayList;
import java.util.List;

/**
 * Named trees, indexed from 1, each held as Newick text without the closing ';'.
 */
public class Trees {
	private final List<String> names = new ArrayList<String>();
	private final List<String> trees = new ArrayList<String>();

	public void addTree(String name, String newick) {
		names.add(name);
		trees.add(newick);
	}

	public int getNtrees() {
		return trees.size();
	}

	public String getTreeName(int i) {
		return names.get(i - 1);
	}

	public String getTree(int i) {
		return trees.get(i - 1);
	}
}

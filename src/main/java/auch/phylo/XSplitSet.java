package auch.phylo;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Splits of a tree, each stored as side A and side B. The lists run parallel: index i in As, Bs,
 * AStrs and BStrs belongs to split i. A side is the list of its named leaves; its string is
 * Node.getSortedNodeListAsStringSet of that list.
 */
public class XSplitSet {
	public ArrayList<LinkedList<Node>> As = new ArrayList<LinkedList<Node>>();
	public ArrayList<LinkedList<Node>> Bs = new ArrayList<LinkedList<Node>>();
	public ArrayList<String> AStrs = new ArrayList<String>();
	public ArrayList<String> BStrs = new ArrayList<String>();

	/**
	 * left is the tree with one subtree cut off, right that subtree (see Node.getLeftXSplit and
	 * getRightXSplit). An inner node left childless by the cut has no name and is no taxon.
	 */
	public void add(Node left, Node right) {
		LinkedList<Node> a = left.getLeavesAsLinkedList(), b = right.getLeavesAsLinkedList();
		Node.deleteUnnamedNodesFromNodeList(a);
		Node.deleteUnnamedNodesFromNodeList(b);
		As.add(a);
		Bs.add(b);
		AStrs.add(Node.getSortedNodeListAsStringSet(a));
		BStrs.add(Node.getSortedNodeListAsStringSet(b));
	}

	public int size() {
		return As.size();
	}

	public void clear() {
		As.clear();
		Bs.clear();
		AStrs.clear();
		BStrs.clear();
	}

	/**
	 * Removes every split one of whose sides has fewer than two taxa.
	 */
	public void deleteTrivialXSplits() {
		for (int i = size() - 1; i >= 0; i--)
			if (As.get(i).size() < 2 || Bs.get(i).size() < 2)
				remove(i);
	}

	/**
	 * Orders the splits by the size of side B, largest first and stable, so the root split comes
	 * first and every cluster before the clusters nested in it.
	 */
	public void sort() {
		// insertion sort, moving all four lists alike
		for (int i = 1; i < size(); i++) {
			int j = i;
			while (j > 0 && Bs.get(j - 1).size() < Bs.get(i).size())
				j--;
			if (j < i) {
				As.add(j, As.remove(i));
				Bs.add(j, Bs.remove(i));
				AStrs.add(j, AStrs.remove(i));
				BStrs.add(j, BStrs.remove(i));
			}
		}
	}

	private void remove(int i) {
		As.remove(i);
		Bs.remove(i);
		AStrs.remove(i);
		BStrs.remove(i);
	}
}

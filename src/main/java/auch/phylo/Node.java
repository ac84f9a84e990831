/*
 * Mutable rooted tree node with a parent link, an edge weight and a lazily created ordered child
 * list, under which a hidden sentinel root sits above the visible tree and is skipped by every
 * traversal and leaf test. Traversals collect the subtree in preorder; the leaf, internal-node and
 * comma-joined name-set views are filters of that list. Splitting an edge clones the whole tree
 * without the child's subtree on one side and the child's subtree on the other. xNodes and xColor
 * are scratch state used by Tree's reconstruction from splits.
 */
package auch.phylo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class Node implements Cloneable{
	public String name;
	public Node parent;

	public double weight=0;

	public boolean isRoot;

	public boolean isHiddenRoot;

	public Object object;
	/**
	 * Stays null until the first child is added and is reset to null when the last one is removed;
	 * childCount treats null as zero.
	 */
	private ArrayList<Node> children = null;

	public LinkedList xNodes = new LinkedList();
	public int xColor;

	public String Label = "";

	/**
	 * Links to the parent but does not enter the parent's child list; createChild does both.
	 * Commas are rejected because the name-set form joins names with commas.
	 */
	public Node(Node parent, String name){
		this.name = name;
		this.parent = parent;
		if (this.name.indexOf(',') != -1)
			throw new Error(this.getClass().getName() + ".Node: " +
					"Syntax-Fehler: " +
					"Name enth?lt Komma!");

		this.isRoot = (parent == null);
		this.isHiddenRoot = (name == "!$!HIDDEN ROOT");
	}

	/**
	 * true gives a visible root named "ROOT"; false gives the hidden sentinel, which is never a
	 * leaf and is left out of subtree lists.
	 */
	public Node(boolean visibleRoot){
		this.parent = null;
		this.isRoot = visibleRoot;

		isHiddenRoot = (isRoot == false);

		if (isRoot == true) this.name = "ROOT";
		else this.name = "!$!HIDDEN ROOT";
	}

	/**
	 * A parentless node with isRoot false, since this(false) sets it and only isHiddenRoot is
	 * overridden.
	 */
	public Node(String name){
		this(false);
		this.isHiddenRoot = false;
		this.name = name;
	}

	public Node createChild(String name, double weight){
		Node child = new Node(this, name);
		child.weight = weight;

		if (children == null) children = new ArrayList<Node>(10);
		children.add(child);

		return child;
	}

	public Node createChild(String name){
		return createChild(name, 0);
	}

	public Node createChild(){
		return createChild("");
	}

	/**
	 * The parent link is cleared even when the node was not in this list.
	 */
	public void removeChild(Node child){
		if (children != null){
			children.remove(child);
			child.parent = null;
			if (children.size() == 0) children = null;
		}
	}

	/**
	 * The parent is cleared before removal because getChild needs the index still valid; an
	 * out-of-range index throws.
	 */
	public void removeChild(int childIndex){
		if (children != null){
			getChild(childIndex).parent = null;
			children.remove(childIndex);
			if (children.size() == 0) children = null;
		}
	}

	/**
	 * Detaching from the previous parent keeps a node in at most one child list; a node already
	 * under this one moves to the end.
	 */
	public void addChild(Node child){
		if (child.parent != null)
			child.parent.removeChild(child);
		child.parent = this;

		if (children == null) children = new ArrayList<Node>(10);

		children.add(child);
	}

	/**
	 * Removes the child temporarily, clones from the root, then reinserts it at the same index, so
	 * the copy holds the whole tree minus the child's subtree and the original order is kept. The
	 * child must be in this node's list, else remove(-1) throws.
	 */
	public Node getLeftXSplit(Node child){
		int childIndex = children.indexOf(child);
		children.remove(childIndex);
		Node rootCopy = (Node) getRoot().clone();
		children.add(childIndex, child);

		if (rootCopy.getSubTreeAsStringSet() == "") return null;
		return rootCopy;
	}

	public Node getRightXSplit(Node child){
		// The copy is detached so getRoot on it stops at the copy itself.
		Node copyOfChild = (Node) child.clone();
		copyOfChild.parent = null;

		if (copyOfChild.getSubTreeAsStringSet() == "") return null;
		return copyOfChild;
	}

	/**
	 * Example: a subtree with names "b", "a" and "" gives "a,b".
	 */
	public String getSubTreeAsStringSet(){
		LinkedList nodeSet = getSubTreeAsLinkedList();

		String str = Node.getSortedNodeListAsStringSet(nodeSet);

		return str;
	}

	public LinkedList<Node> getSubTreeAsLinkedList(){
		LinkedList<Node> nodeSet = new LinkedList<Node>();
		addChildrenTreesToList(nodeSet);

		return nodeSet;
	}

	public ArrayList<Node> getSubTree(){
		ArrayList<Node> nodeSet = new ArrayList<Node>();
		addChildrenTreesToList(nodeSet);

		return nodeSet;
	}

	/**
	 * Leaves keep their preorder order.
	 */
	public ArrayList<Node> getLeaves(){
		ArrayList<Node> nodeSet = getSubTree();

		for (ListIterator i = nodeSet.listIterator(); i.hasNext();){
			Node n = (Node) i.next();
			if (n.isLeaf() == false) i.remove();
		}
		return nodeSet;
	}

	public LinkedList<Node> getLeavesAsLinkedList(){
		LinkedList<Node> nodeSet = getSubTreeAsLinkedList();

		for (ListIterator i = nodeSet.listIterator(); i.hasNext();){
			Node n = (Node) i.next();
			if (n.isLeaf() == false) i.remove();
		}
		return nodeSet;
	}

	/**
	 * Deep copy of this subtree with name and weight. The copy points at the same parent but is
	 * not in that parent's child list; the copied children point at their copied parents.
	 * object, xNodes and Label are not copied.
	 */
	public Object clone(){
		Node ret = new Node(parent, name);
		ret.weight = weight;

		if (children != null){
			if (ret.children == null) ret.children = new ArrayList<Node>(10);
			for (int i = 0; i < children.size(); i++){
				Node child = children.get(i);
				// Recursion depth equals the subtree height.
				Node copy = (Node) child.clone();
				copy.parent = ret;
				ret.children.add(copy);
			}
		}
		else ret.children = null;

		return ret;
	}

	public Node getRoot(){
		Node top = this;
		while (top.parent != null)
			top = top.parent;

		return top;
	}
	
	/**
	 * Starts at this node and climbs, but the topmost node is never added and hidden roots are
	 * skipped. Example: leaf under X under ROOT under the sentinel gives [leaf, X, ROOT].
	 */
	public Node[] getPathToRoot(){
		ArrayList list = new ArrayList();
		Node top = this;
		while (top.parent!=null){
			if (!top.isHiddenRoot) list.add(top);
			
			top = top.parent;
		}
		
		Node ret[] = new Node[list.size()];
		return (Node[])list.toArray(ret);
	}

	/**
	 * Preorder depth-first; the first match wins, compared on the raw name, not the quoted getName
	 * form.
	 */
	public Node searchSubNode(String nameStr){
		if (name.equals(nameStr)) return this;
		for (int i = 0; i < this.childCount(); i++){
			Node res = getChild(i).searchSubNode(nameStr);
			if (res != null) return res;
		}

		return null;
	}

	public String getName(){
		// Example: "Homo sapiens" becomes "'Homo sapiens'".
		if (name.indexOf(' ') != -1) return '\'' + name + '\'';
		return name;
	}

	public String toString(){
		return this.getName();
	}

	public Node searchSubNodeObject(Object o){
		if (object.equals(o)) return this;
		for (int i = 0; i < this.childCount(); i++){
			Node res = getChild(i).searchSubNodeObject(o);
			if (res != null) return res;
		}

		return null;
	}

	public Node getChild(int index){
		return children.get(index);
	}

	public int childCount(){
		if (children != null) return children.size();
		else return 0;
	}

	/**
	 * A new array, so changing it leaves the child list alone.
	 */
	public Node[] getChildrenSnapshot(){
		if (children==null) return new Node[0];
		Node[] childrennodes = new Node[this.children.size()];
		return children.toArray(childrennodes);
	}

	public boolean isLeaf(){
		return isHiddenRoot == false && this.childCount() == 0;
	}

	/**
	 * Returns the non-leaf nodes, including this node when it has children.
	 */
	public ArrayList<Node> getInternalEdges(){
		ArrayList<Node> res = getSubTree();
		
		for (ListIterator i = res.listIterator(); i.hasNext();){
			Node n = (Node) i.next();
			if (n.isLeaf()) i.remove();
		}
		return res;
	}
	
	/**
	 * Node before its children, children in list order.
	 */
	private void addChildrenTreesToList(List<Node> list){
		if (isHiddenRoot == false) list.add(this);

		for (int i = 0; i < this.childCount(); i++)
			getChild(i).addChildrenTreesToList(list);
	}

	public static void deleteUnnamedNodesFromNodeList(LinkedList nodeList){
		int i = 0;
		// The index advances only when nothing was removed, so consecutive matches are all
		// deleted.
		while (i < nodeList.size()){
			Node n = (Node) nodeList.get(i);
			if (n.name.equals("") || n.isHiddenRoot) nodeList.remove(i);
			else i++;
		}

	}

	/**
	 * Gnome sort by String.compareTo: after a swap the index steps back one and is clamped at
	 * zero. Example [c,a,b]: swap to [a,c,b], recheck 0, then swap to [a,b,c].
	 */
	public static void sortNodeList(LinkedList<Node> list){
		int i = 0;
		Node n1, n2;
		while (i < list.size() - 1){
			if (i < 0) i = 0;
			n1 = (Node) list.get(i);
			n2 = (Node) list.get(i + 1);

			if (n2.name.compareTo(n1.name) < 0){
				list.set(i, n2);
				list.set(i + 1, n1);
				i = i - 2;
			}

			i++;
		}
	}

	public static String getSortedNodeListAsStringSet(LinkedList nodeSet){
		String ret = "";

		// Works on a shallow copy so the caller's list is unchanged.
		LinkedList copyNodeSet = (LinkedList)nodeSet.clone();
		deleteUnnamedNodesFromNodeList(copyNodeSet);
		sortNodeList(copyNodeSet);

		String nodeSetName;
		for (int i = 0; i < copyNodeSet.size(); i++){
			Node n = (Node) copyNodeSet.get(i);
			if (n.isHiddenRoot) continue;

			nodeSetName = n.name;
			if (ret.equals("")) ret = nodeSetName;
			else ret += "," + nodeSetName;
		}

		return ret;
	}
}

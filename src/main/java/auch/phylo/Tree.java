/*
 * Parses Newick text into Node objects hanging from a hidden sentinel firstNode, writes them back
 * as Newick, and derives one split per parent-child edge into XSplitSet. readNewick walks tokens
 * with a cursor node that descends on '(' and climbs on ')'; writeNewick recurses the other way.
 * computeTreeFromXSplitSet rebuilds a tree from a split set by repeatedly moving one colored side
 * of a node's xNodes into a new child, then turning leftover xNodes into named leaves. Other
 * methods reshape or measure the parsed tree.
 */
package auch.phylo;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;

public class Tree{
	/**
	 * The parsed outer "(...)" becomes this sentinel's child; getRootNode returns it when it is
	 * the only one.
	 */
	public Node firstNode=new Node(false);
	public XSplitSet XSplits=new XSplitSet();
	
	/**
	 * The pattern gives one to seven fraction digits with '.' as separator: 2 prints "2.0",
	 * 0.12345678 prints "0.1234568".
	 */
	private NumberFormat nfNewick=NumberFormat.getInstance(Locale.US);
	
	public Tree(){
		if (nfNewick instanceof DecimalFormat)
		{
			DecimalFormat dfNewick=(DecimalFormat)nfNewick;
			DecimalFormatSymbols dfs=dfNewick.getDecimalFormatSymbols();
			dfs.setDecimalSeparator('.');
			dfNewick.setDecimalFormatSymbols(dfs);
			dfNewick.applyPattern("#######0.0######");
		}
	}
	
	public Tree(Reader newickReader)throws java.io.IOException{
		this();
		this.readNewick(newickReader);
	}
	
	public Tree(File newickFile)throws java.io.IOException{
		this(new FileReader(newickFile));
	}

	public Tree(String newickRep) throws IOException{
		this(new StringReader(newickRep));
	}
	
	protected void readNewick(Reader newickData)throws java.io.IOException{
		boolean finished=false;
		Node newNode;
		// The cursor is the node whose children are being read.
		Node currentNode=this.firstNode;
		StreamTokenizer in=null;
		
		in=new StreamTokenizer(newickData);
		in.resetSyntax();
		// Spaces, tabs, line breaks and all other characters up to 255 join words, so a name, ':'
		// and its weight form one token even across a line break; only the four characters below
		// split them.
		in.wordChars(0,255);
		
		in.ordinaryChar(',');
		in.ordinaryChar('(');
		in.ordinaryChar(')');
		in.ordinaryChar(';');
		
		in.eolIsSignificant(false);
		
		// Reading stops at ';' or end of input; text after ';' is ignored.
		in.nextToken();
		while (in.ttype!=StreamTokenizer.TT_EOF && !finished){
			switch (in.ttype){
				case StreamTokenizer.TT_WORD:	
					// Whitespace between delimiters, as after ", ", yields an empty token that is
					// skipped.
					String contents=in.sval.trim();
					if (contents.equals("")) break;
					
					// A colon after at least one character splits name and weight: "A:0.5" adds
					// child A with weight 0.5. The weight is parsed as a float, so it carries only
					// float precision.
					int cWIndex=contents.indexOf(':');
					if (cWIndex>0)
						currentNode.createChild(contents.substring(0,cWIndex).trim()).weight=Float.valueOf(contents.substring(cWIndex+1)).floatValue();
					else
						currentNode.createChild(contents);
					break;
				// resetSyntax removes number parsing and all characters are word characters, so
				// digits always arrive inside words.
				case StreamTokenizer.TT_NUMBER:
					throw new Error(this.getClass().getName()+".readNewick: StringTokenizer verpfuscht.");
				
				case '(':
					newNode=currentNode.createChild();
					currentNode=newNode;
					break;
				
				case ')':
					// The token after ')' may carry ":weight" for the node being closed; a label
					// in it is dropped. Any other token is pushed back to be handled normally.
					if (in.nextToken()==StreamTokenizer.TT_WORD){
						contents=in.sval.trim();
						
						int cIndex=contents.indexOf(':');
						if (cIndex>=0) currentNode.weight=Float.valueOf(contents.substring(cIndex+1)).floatValue();
					}
					else
						in.pushBack();
					
					// Climbing above the sentinel means more ')' than '('.
					currentNode=currentNode.parent;
					if (currentNode==null) throw new Error(this.getClass().getName()+".readNewick: Syntaxproblem, schließende Klammer(n) zuviel");
					break;
				case ';':
					finished=true;
					break;
				default:
					break;
			}
			
			in.nextToken();
		}
	}
	
	public String toNewick(){
		return this.toNewick(true);
	}
	
	/**
	 * With false, all weights are omitted.
	 */
	public String toNewick(boolean forceWeights){				
		return writeNewick(this.firstNode,forceWeights)+";";
	}
	
	/**
	 * Leaves print name and optional weight; inner nodes print "(children)" then label and weight;
	 * the sentinel prints its children without parentheses. Example: A 0.1 and B 0.2 under one
	 * root give "(A:0.1,B:0.2):0.0;".
	 */
	protected String writeNewick(Node node, boolean forceWeights){
		if (node.childCount()==0 && !node.isHiddenRoot){
			if (!forceWeights) return node.name;
			else return node.name+':'+nfNewick.format(node.weight);
		}
		
		String ret="";
		if (!node.isHiddenRoot) ret="(";

		for (int i=0;i<node.childCount();i++){
			// A comma goes before every child except the first.
			if (ret!="" && ret.charAt(ret.length()-1)!='(') ret+=',';
			ret+=writeNewick(node.getChild(i),forceWeights);
		}

		if (!node.isHiddenRoot){
			ret+=")";
			if (node.name!=null && !node.name.equals("")) ret+=node.name;
			if (forceWeights) ret+=':'+nfNewick.format(node.weight);
		}

		return ret;
	}
	
	
	/**
	 * For each edge parent-to-child, one tree copy without the child's subtree and one copy of
	 * that subtree form the pair; this clones the whole tree once per edge.
	 */
	public void computeAllXSplits(){
		LinkedList nodeList = this.firstNode.getSubTreeAsLinkedList();

		this.XSplits.clear();

		Node oneNode, twoNode, leftNode, rightNode;

		for (int i = 0; i < nodeList.size(); i++){
			oneNode = (Node) nodeList.get(i);

			for (int j = 0; j < oneNode.childCount(); j++){
				twoNode = oneNode.getChild(j);

				leftNode = oneNode.getLeftXSplit(twoNode);
				rightNode = oneNode.getRightXSplit(twoNode);
				if (leftNode != null && rightNode != null)
					this.XSplits.add(leftNode, rightNode);

			}
		}
	}
	
	public void deleteInnerNodeNames(){
		LinkedList nodeList=firstNode.getSubTreeAsLinkedList();
		
		Node oneNode;
		for (int i=0;i<nodeList.size();i++){
			oneNode=(Node)nodeList.get(i);
			if (oneNode.childCount()!=0) oneNode.name="";
		}
	}
	
	public void deleteUnnecessaryInnerNodes(){
		this.deleteUnnecessaryInnerNodes(false);
	}
	/**
	 * Splices out every visible node with one child; the child moves to the end of the
	 * grandparent's list rather than the removed node's slot. addWeights adds the removed edge
	 * weight to the child. The list is a snapshot, so a chain of single-child nodes is spliced
	 * node by node.
	 */
	public void deleteUnnecessaryInnerNodes(boolean addWeights){
		LinkedList nodeChain=firstNode.getSubTreeAsLinkedList();
		Node currentNode;
		for (ListIterator nodeChainIterator=nodeChain.listIterator();nodeChainIterator.hasNext();){
		  currentNode=(Node)nodeChainIterator.next();
		  
		  if ((currentNode.isHiddenRoot==false) && (currentNode.childCount()==1))
		  {
		    Node theChild=currentNode.getChild(0);
		    Node theParent=currentNode.parent;
		    
		    theChild.parent=theParent;
		  	if (addWeights) theChild.weight+=currentNode.weight;
		  	
		    boolean added=false;
		    for (int childIndex=0; childIndex<theParent.childCount();childIndex++){
		      if (theParent.getChild(childIndex)==currentNode){
		        theParent.removeChild(childIndex);
		        theParent.addChild(theChild);
		        added=true;
		        break;
		      }
		    }
		    if (added==false) throw new Error("child not found in parents list");
		  }
		}
	}
	
	/**
	 * Climbs from start to the first node shared with end's path, then descends to end. Example:
	 * siblings A and B under X under ROOT: startPath [A,X,ROOT], endPath [B,X,ROOT]; A is added, X
	 * matches at index 1, giving [A,X,B]. With no shared node, all of endPath is appended
	 * reversed.
	 */
	public Node[] getPath(Node start, Node end){
		ArrayList path=new ArrayList();
		Node[] startPath=start.getPathToRoot(),endPath=end.getPathToRoot();
		
		boolean found=false;
		int endIndex=-1;
		for (int s=0;s<startPath.length;s++){
			for (int e=0;e<endPath.length;e++)
			{
				found=(startPath[s]==endPath[e]);
				if (found){
					endIndex=e;
					break;
				}
			}
			
			if (found) break;
			else path.add(startPath[s]);
		}
		
		if (!found)
			endIndex=endPath.length-1;
		
		for (int i=endIndex;i>=0;i--) path.add(endPath[i]);
		
		Node[] ret=new Node[path.size()];
		return (Node[])path.toArray(ret);
	}
	
	public Node getRootNode(){
		// null when the sentinel holds zero or several top-level subtrees.
		if (firstNode.childCount()==1) return firstNode.getChild(0);
		else return null;
	}

	public boolean isWeighted()
	{
		boolean ret=false;
		for (Iterator iNode=firstNode.getSubTree().iterator();iNode.hasNext();)
		{
			ret=((Node)iNode.next()).weight!=0;
			if (ret) break;
		}
		return ret;
	}
	public void setAllWeights(double weight)
	{
		for (Iterator iNode=firstNode.getSubTree().iterator();iNode.hasNext();)
			((Node)iNode.next()).weight=weight;
	}
	
	/**
	 * Adds each node's weight while the next node is its parent, skips the turning node and adds
	 * all later nodes. Example [A,X,B]: A counts, X is skipped, B counts, giving the two edge
	 * lengths.
	 */
	public static double getPathLength(Node[] path){
		double ret=0;
		boolean hadSubTree=false;
		for (int i=0;i<path.length;i++){
			if (!hadSubTree){
				hadSubTree=(i<path.length-1) ? path[i].parent!=path[i+1] : true; 
				if (!hadSubTree) ret+=path[i].weight;
			}
			else ret+=path[i].weight;
		}
		
		return ret;
	}
	
	/**
	 * Both calls change the argument. Split 0 seeds the root's two children; at least one split
	 * must remain. Each later split colors stored leaves by name (0 for A, 1 for B), and every
	 * name must already sit in some xNodes or the search returns null.
	 */
	public static Tree computeTreeFromXSplitSet(XSplitSet xSplitSet){
		Tree ret=new Tree();

		xSplitSet.deleteTrivialXSplits();
		xSplitSet.sort();
			
		Node root=ret.firstNode.createChild();
		Node rootChild1=root.createChild(),rootChild2;
		int i;
		for (i=0;i<xSplitSet.As.get(0).size();i++)
			rootChild1.xNodes.add(xSplitSet.As.get(0).get(i));
		rootChild2=root.createChild();
		for (i=0;i<xSplitSet.Bs.get(0).size();i++)
			rootChild2.xNodes.add(xSplitSet.Bs.get(0).get(i));
		
	 LinkedList copyNodeSet;
		 for (i=1;i<xSplitSet.size();i++){

		
			LinkedList As=xSplitSet.As.get(i),Bs=xSplitSet.Bs.get(i);
			int j;

			for (j=0;j<As.size();j++){
				searchInXNodes(((Node)As.get(j)).name,ret.firstNode).xColor=0;
			}
			for (j=0;j<Bs.size();j++){
				searchInXNodes(((Node)Bs.get(j)).name,ret.firstNode).xColor=1;
			}
			
			
			
			// The first node in preorder whose xNodes mix colors is refined by moving its color-1
			// nodes into a new child.
			Node nextNode=searchForNonMonochromaticNode(ret.firstNode);
			
			
			if (nextNode==null){
				System.out.println("alle Knoten monochromatisch - Spezialfall");
				
				String splitStr;
				// With no mixed node, the smaller side's string is matched against each node's
				// xNodes name set, and a matching non-leaf node pushes all its xNodes down into a
				// new child.
				if (As.size()<Bs.size())
					splitStr=xSplitSet.AStrs.get(i);
				else
					splitStr=xSplitSet.BStrs.get(i);
				
				copyNodeSet=ret.firstNode.getSubTreeAsLinkedList();
				wichtigerKnotenLoop:
				for (j=0;j<copyNodeSet.size();j++)
					if (Node.getSortedNodeListAsStringSet(((Node)copyNodeSet.get(j)).xNodes).equals(splitStr))
					{	
						Node ntto=(Node) copyNodeSet.get(j);
						if (ntto.childCount()==0){
							break wichtigerKnotenLoop;
						}
						
						rootChild1=ntto.createChild();
						rootChild1.xNodes=(LinkedList)ntto.xNodes.clone();
					
						ntto.xNodes.clear();
						
						break wichtigerKnotenLoop;
					}
				
			}
			else{
				rootChild1=nextNode.createChild();
			
				// Iterating backwards keeps removal by index from shifting unvisited entries.
				for (j=nextNode.xNodes.size()-1;j>=0;j--){
					Node n=((Node)nextNode.xNodes.get(j));
					if (n.xColor==0) continue;
					
					rootChild1.xNodes.add(n);
					nextNode.xNodes.remove(j);
				}
			}

		}
		
		copyNodeSet=ret.firstNode.getSubTreeAsLinkedList();
		
		Node fragNode;
		// A childless node with one xNode takes its name; otherwise each xNode becomes a named
		// child, created in reverse xNodes order.
		for (i=0;i<copyNodeSet.size();i++){
			fragNode=(Node)copyNodeSet.get(i);
			if (fragNode.xNodes.size()==0) continue;
			else if (fragNode.xNodes.size()==1 && fragNode.childCount()==0){
				fragNode.name=((Node)fragNode.xNodes.get(0)).name;
				fragNode.xNodes.remove(0);
			}
			else
			{
				for (int j=fragNode.xNodes.size()-1;j>=0;j--){
					fragNode.createChild(((Node)fragNode.xNodes.get(j)).name);
					fragNode.xNodes.remove(j);
				}
			}
		}
			
		return ret;
	}
	
	/**
	 * Depth-first; the first xNode with that name is returned.
	 */
	private static Node searchInXNodes(String input, Node start)
	{
		for (int i = 0; i < start.xNodes.size(); i++)
		{
			Node searchThis = (Node) start.xNodes.get(i);
			if (searchThis.name.equals(input)) return searchThis;
		}

		for (int i = 0; i < start.childCount(); i++)
		{
			Node n = searchInXNodes(input, start.getChild(i));
			if (n != null) return n;
		}

		return null;
	}
	
	/**
	 * A node with no xNodes, or all of one color, counts as monochromatic; any color other than 0
	 * counts as 1.
	 */
	private static boolean isMonoChromatic(Node start)
	{
		int blueCount = 0, redCount = 0;
		for (int i = 0;i < start.xNodes.size(); i++)
		{
			Node n = (Node) start.xNodes.get(i);
			if (n.xColor == 0) redCount++;
			else blueCount++;
		}

		return (redCount <= 0 || blueCount <= 0);
	}

	private static Node searchForNonMonochromaticNode(Node start)
	{
		if (isMonoChromatic(start) == false) return start;

		for (int i = 0; i < start.childCount(); i++)
		{
			Node n = searchForNonMonochromaticNode(start.getChild(i));
			if (n != null) return n;
		}

		return null;
	}

}

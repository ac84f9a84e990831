/*
 * Command-line measure tool: reads one Newick file given as the single data argument and prints
 * resolution, balance, normalized cherry count and information content. Each measure reads the
 * parsed tree from getRootNode or firstNode, so the file must hold a single top-level tree.
 */
package auch.phylo;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import ml.options.Options;

public class TreeMeasure {

	public static void main(String[] args) throws FileNotFoundException, IOException {

		Options op = new Options(args, 1);
		op.getSet().addOption("a", Options.Multiplicity.ZERO_OR_ONE);
		
		if (!op.check())
			printUsageAndExit(1);
		
		Tree gt = new Tree();

		gt.readNewick(new FileReader(op.getSet().getData().get(0)));
		
		System.out.println(String.format("Resolution: %f", getResolution(gt)));
		System.out.print("Balance: ");
		try {
			System.out.println(String.format("%f", getBalance(gt)));
		} catch (NoBinaryTreeException e) {
			System.out.println("input is no rooted binary tree");
		}
		
		System.out.println(String.format("cherry: %f", getNormalizedCherryCount(gt)));
		System.out.println(String.format("Information content: %f", getInformationContent(gt)));
	}

	/**
	 * Multiplies b by 2k-3, 2k-5, ..., 3 for every node with k ≥ 2 children and divides by 2n-3,
	 * 2n-5, ... for n leaves, interleaved to keep b small; the result is -log2 b. Example: star
	 * with 4 leaves gives 15/15, so 0; binary with 4 leaves gives 1/15, so about 3.91.
	 */
	public static double getInformationContent(Tree t){

		ArrayList list=t.getRootNode().getSubTree();
		Node node=null;

		
		double b=1;
		double temp = 2*t.getRootNode().getLeaves().size()-3;
		for (Iterator i=list.iterator();i.hasNext();){

			node=(Node) i.next();
			int child=node.childCount();
			if (child<2) continue;
			double this_mult = 2*child-3;

			while (this_mult>=2){
				b*=this_mult;
				if (temp>=2){
					double c=b/temp;
					// A division that would underflow to zero is skipped and retried later.
					if (c!=0) {
						b=c;
						temp-=2;
					} 
				} 
				this_mult-=2;
			}
		}
		while (temp>=2) {
			b=b/temp;
			temp-=2;
		}

		double ret= -(Math.log(b)/Math.log(2));
		return ret;
		
	}
	public static double getBalance(Tree t) throws NoBinaryTreeException{
		return getBalanceOfSubTrees(t.getRootNode());
	}
	
	/**
	 * Counts internal nodes including the root. Binary trees give (n-2)/(n-2) = 1, a star gives 0,
	 * and two leaves give 0/0.
	 */
	public static double getResolution(Tree t){
		double totalLeaf= t.firstNode.getLeaves().size();
		double intEdges= t.firstNode.getInternalEdges().size();
		
		return (intEdges - 1) / (totalLeaf - 2);
	}
	/**
	 * Each leaf whose parent has exactly two children and a leaf sibling counts once, so each
	 * cherry counts twice. Example ((A,B),(C,D)): 4 counts, (4/2)/(4/2) = 1.0.
	 */
	public static double getNormalizedCherryCount(Tree t){
		ArrayList leaves=t.getRootNode().getLeaves();
		int cherries=0;

		for(int i=0;i<leaves.size();i++){			
			Node parent = ((Node) leaves.get(i)).parent;
			
			if (parent.childCount()==2){
				Node temp=parent.getChild(0);
				if (temp==leaves.get(i)) temp=parent.getChild(1);
				
				if (temp.isLeaf()) cherries++;
			}
		}
		assert cherries%2 == 0;
		assert cherries >= 0 && cherries <= leaves.size();
		
		return (double)(cherries/2)/(leaves.size()/2);
	}
	
	private static void printUsageAndExit(int exitCode){
		StringWriter sw = new StringWriter();
		sw.write("Usage: TreeMeasure <tree.newick>\n");
		
		System.out.println(sw.toString());
		System.exit(exitCode);
	}
	
	/**
	 * Sums |left leaves - right leaves| over all nodes. Example ((A,B),C): 1 at the root plus 0
	 * below gives 1; a node with one or three or more children throws.
	 */
	private static double getBalanceOfSubTrees(Node n) throws NoBinaryTreeException{
		if (n.childCount()==0) return 0;

		else if (n.childCount()==2) 
			return Math.abs(n.getChild(0).getLeaves().size()-n.getChild(1).getLeaves().size()) +
				getBalanceOfSubTrees(n.getChild(0)) + getBalanceOfSubTrees(n.getChild(1));
		
		else throw new NoBinaryTreeException("balance requires a binary and rooted tree");
		
	}
	
}

/*
 * Reads a tree and writes the pairwise path lengths between its leaves as a distance matrix.
 * Options come first, then the tree source and the output target, where "-" means stdin or stdout.
 * The tree's leaves fill a Taxa and a Distances pair through Utils.getDistanceMatrixFromTree,
 * which is then written as Nexus or Phylip.
 */
package auch.disttrans;

import auch.misc.FileFormats;
import auch.phylo.Tree;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import splits.nexus.Distances;
import splits.nexus.Taxa;

/**
 * reads in a tree, and writes out a distance matrix
 * @category task
 */
public class Tree2DistanceMatrix
{
	public static void main(String[] args) throws Exception
	{
		if (args.length==0) printUsageAndExit(1);
		int i=0;
		boolean nexusWriter=false;
		boolean topolDist=false;
		boolean writeToStdout=false;
		// A lone "-" fails the length check, so it ends option parsing and is read as the stdin
		// tree argument.
		while (i<args.length && args[i].startsWith("-") && args[i].length()>1)
		{
			String c=args[i].substring(1);
			if (c.equals("topologicalDistance")) topolDist=true;
			else
			{
				System.err.println(String.format("option unknown: %s",c));
				printUsageAndExit(1);
			}
			i++;
		}
		// Without both the tree file and the out file, the usage is printed.
		if (args.length-i<2) printUsageAndExit(1);
		
		// infile:
		Reader treeRdr=null;
		if (args[i].equals("-")) treeRdr=new InputStreamReader(System.in);
		else treeRdr=new FileReader(args[i]);
		i++;
		// outfile:
		Writer distsWrt=null;
		// Standard output also turns off the progress messages below, so that they do not mix into
		// the matrix text.
		if (args[i].equals("-")) {distsWrt=new OutputStreamWriter(System.out);writeToStdout=true;}
		else
		{
			distsWrt=new FileWriter(args[i]);
			// Nexus is chosen only for a named file ending in ".nex", in any case; stdout always
			// gets Phylip.
			if (args[i].toLowerCase().endsWith(".nex")) nexusWriter=true;
		}
		i++;
		
		Tree t=new Tree(treeRdr);
		treeRdr.close();
		// An unweighted tree falls back to topological distance even without the option, so each
		// path length counts edges.
		if (!topolDist)
			topolDist=!t.isWeighted();
		if (topolDist) t.setAllWeights(1);
		
		Taxa taxa=new Taxa();
		Distances dists=Utils.getDistanceMatrixFromTree(t, taxa);
		if (!writeToStdout)
		{
			System.out.println(String.format("tree has %d taxa",taxa.getNtax()));
			System.out.println("writing...");
		}
		if (nexusWriter) FileFormats.writeDistancesNexus(taxa, dists, distsWrt);
		else FileFormats.writeDistancesPhylip(taxa, dists, true, false, null, distsWrt);
		
		distsWrt.close();
	}
	
	private static void printUsageAndExit(int exitCode)
	{
		StringWriter s=new StringWriter();
		s.write("Usage: Tree2DistanceMatrix [options] <treefile> <outfile>\n");
		s.write("where treefile can be '-' (read from stdin), and outfile accordingly\n");
		s.write("if outfile's extension is '.nex', a nexus file will be written.\n");
		s.write("Options:\n");
		s.write("-topologicalDistance\tuses a topological distance measure, i.e. sets all edge lengths to 1\n");
		
		System.out.println(s.toString());
		// Every error path calls this with exit code 1.
		System.exit(exitCode);
	}
}

package auch.disttrans;

import auch.phylo.Node;
import auch.phylo.Tree;

import splits.core.SplitsException;
import splits.nexus.Distances;
import splits.nexus.Taxa;

/**
 * various distance-trans functions
 * @category algorithm
 */
public class Utils
{
	/** returns a new (square) matrix with normalized distances */
	public static final Distances normalizeMatrixMinMax(Distances dists)
	{
		// Min and max are taken over every cell, including the diagonal. For example, min 0 and
		// max 8 map the value 2 to 0.25.
		int ntax=dists.getNtax();
		Distances result=new Distances(ntax);
		double minWeight=Double.MAX_VALUE;
		double maxWeight=Double.MIN_VALUE;
		for (int r=1;r<=ntax;r++)
		{
			for (int c=1;c<=ntax;c++)
			{
				double w=dists.get(r, c);
				if (w>maxWeight)maxWeight=w;
				if (w<minWeight)minWeight=w;
			}
		}
		double diffWeight=maxWeight-minWeight;
		for (int r=1;r<=ntax;r++)
		{
			for (int c=1;c<=ntax;c++)
			{
				result.set(r, c, (dists.get(r, c)-minWeight)/diffWeight); // scales into [0,1]
			}
		}
		return result;
	}
	
	public static final Distances getDistanceMatrixFromTree(Tree t, Taxa taxa)
	{
		// get the leaves, their names become the taxa labels
		Node [] taxNames=t.firstNode.getLeavesAsLinkedList().toArray(new Node[0]);
		// hold pairwise distances
		Distances dists=new Distances(taxNames.length);
		// Leaf order fixes the taxon numbering (1-based). Only the upper triangle is computed, and
		// each value is mirrored so the matrix is symmetric.
		try
		{
			taxa.setNtax(taxNames.length);
			for (int i=0;i<taxNames.length;i++)
			{
				taxa.setLabel(i+1, taxNames[i].name);
				dists.set(i+1, i+1, 0);
				for (int j=i+1;j<taxNames.length;j++)
				{
					// length of the path between both leaves
					double n1n2dist=Tree.getPathLength(t.getPath(taxNames[i], taxNames[j]));
					// SplitsException from setting values is rethrown unchecked, so callers need
					// no throws clause.
					dists.set(i+1, j+1, n1n2dist); //split-taxa-indexes start at 1, i and j at 0!
					dists.set(j+1, i+1, n1n2dist);
				}
			}
		}
		catch (SplitsException se) {throw new RuntimeException(se);}
		
		return dists;
	}
}

package auch.misc;

import auch.blasthsp.BacteriaGenome;
import auch.blasthsp.GenomeList;
import auch.misc.TaxDataSet.TaxData;
import auch.phylo.Node;
import auch.phylo.Tree;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Pattern;

/**
 * Converts a taxonomy data file or the URL of a taxdmp.zip file to a newick tree.
 * If inodes shall show any information, "-innerNodeLabels" should be given as an additional parameter.
 * 
 */
public class Taxdata2Tree {
	static int verbose = 0;

	private static final int LABEL_ACCESSION = 0;
	private static final int LABEL_GIVENNAME = 1;
	private static final int LABEL_TAXIDS = 2;
	private static final int LABEL_GIVENNAMETAXIDS = 3;
	private static final int LABEL_NAMEANDACCESSION = 4;
	private static final int LABEL_INNERNODES = 256;
	private static final int LABEL_MASKOPTS = 255;

	/**
	 * Converts taxonomy data to a newick tree.
	 * 
	 * @param args <qu_xxx.txt> -i&lt;type&gt; [taxon file] <outtree.newick> [options]
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 2)
			printUsageAndExit(1);
		int argIndex = 0;
		String taxDataSetLocation = args[argIndex++]; // qu_xxx.txt or ftp/http URLs to
		// taxdmp.zip
		String taxonListType = "";
		if (args[argIndex].startsWith("-i")) {
			taxonListType = args[argIndex].substring(2);
		} else
			printUsageAndExit(1);
		argIndex++;

		// only necessary if other list types were given than "ALL"
		File taxonsFile = null;
		// Every type except ALL takes a taxon file before the output path.
		if (!taxonListType.equals("ALL")) {
			taxonsFile = new File(args[argIndex++]);
		}

		String newickFileLocation = args[argIndex++];
		int taxonLabelPolicy = LABEL_ACCESSION;
		boolean simple = false; // simple algorithm, no repair of subspecies/species
		// relationship
		int innerlabels = 0;
		boolean omitDublicate = false;
		boolean contOnExceptions = false;
		boolean deleteInnerNodes = true;
		boolean genWeights = false;
		boolean noMultiChromosomes = false;
		boolean avoidSpeciesGrouping = false;
		boolean validateDistances = false;
		String taxRel = "GEIA";
		// anything new in this array will be seen as list of unclassified organism groups.
		ArrayList UNCLASSIFIED_ORGANISMS = new ArrayList();
		while (argIndex < args.length) {
			if (args[argIndex].charAt(0) == '-') {
				// we have options
				String option = args[argIndex].substring(1); // strip '-'
				if (option.equals("long")) {
					taxonLabelPolicy = LABEL_GIVENNAME;
				} else if (option.equals("taxIds")) {
					// also set inner node labels
					taxonLabelPolicy = LABEL_TAXIDS
					        | LABEL_INNERNODES;
				} else if (option.equals("longTaxIds")) {
					taxonLabelPolicy = LABEL_GIVENNAMETAXIDS;
				} else if (option.equals("longAccession")) {
					taxonLabelPolicy = LABEL_NAMEANDACCESSION;
				} else if (option.equals("v")) {
					verbose = 1;
				} else if (option.equals("simple")) {
					simple = true;
				} else if (option.equals("innerNodeLabels")) {
					innerlabels = LABEL_INNERNODES;
				} else if (option.equals("unique")) {
					omitDublicate = true;
				} else if (option.equals("ignoreMissingTaxa")) {
					contOnExceptions = true;
				} else if (option.equals("noDelInnerNodes")) {
					deleteInnerNodes = false;
				} else if (option.equals("collapseList")) {
					// Consumes the next argument as the file. The increment at the end of the loop
					// then skips past it.
					UNCLASSIFIED_ORGANISMS.addAll(readUnclassifiedList(new File(
					        args[++argIndex])));
				} else if (option.equals("collapseUnclassified")) {
					// matches() needs the whole name, so only names beginning with "unclassified "
					// collapse.
					UNCLASSIFIED_ORGANISMS.add(Pattern.compile("unclassified .*"));
				} else if (option.equals("weights")) {
					genWeights = true;
				} else if (option.equals("multiChromosomesOff")) {
					noMultiChromosomes = true;
				} else if (option.startsWith("inf")) {
					// Everything after "inf" is upper-cased, e.g. -infgeia gives GEIA. Only the FL
					// list type reads it.
					taxRel = option.substring(3).toUpperCase();
				} else if (option.equals("noSpeciesGrouping")) {
					avoidSpeciesGrouping = true;
				} else if (option.equals("validateDistances")
				        || option.equals("validate")) {
					validateDistances = true;
				} else {
					System.err.println("unknown option: " + args[argIndex]);
					printUsageAndExit(1);
				}
			} else {
				System.err.println("only options allowed: " + args[argIndex]);
				printUsageAndExit(1);
			}
			argIndex++;
		}

		// ORed in after parsing so that the flag survives whichever label option comes last. A
		// later label option replaces an earlier one.
		if (innerlabels > 0)
			taxonLabelPolicy |= innerlabels;

		// try to load TaxDataSet
		TaxDataSet taxDataSet;

		if (taxDataSetLocation.startsWith("ftp://")
		        || taxDataSetLocation.startsWith("http://"))
			taxDataSet = CreateTaxDataFromTaxdump
			        .getTaxDataSetFromTaxdmpZipUrl(new URL(taxDataSetLocation), null);
		else
			taxDataSet = new TaxDataSet(new File(taxDataSetLocation));

		if (taxonLabelPolicy == LABEL_TAXIDS)
			taxDataSet.setSearchBase(TaxDataSet.SEARCH_REASONABLELEAVES);

		// no genome list is read if "-iALL" was given, the full tree is generated then
		GenomeList genomeList = null;

		if (taxonListType.equals("FL")) {
			genomeList = new GenomeList(taxonsFile, GenomeList.iftFileNamesCGVIZ,
			        null, !noMultiChromosomes, taxRel);
		} else if (taxonListType.equals("T")) {
			genomeList = new GenomeList(taxonsFile, GenomeList.iftTextfile,
			        null);
		} else if (taxonListType.equals("Tna")) {
			genomeList = new GenomeList(taxonsFile, GenomeList.iftTextfileNoAccession,
			        null);
			// The Tna list has only names, so the default accession labels become given names. An
			// explicitly chosen policy other than the default is left alone, as is the inner flag.
			if ((taxonLabelPolicy & LABEL_MASKOPTS) == LABEL_ACCESSION)
				taxonLabelPolicy |= LABEL_GIVENNAME;
		} else if (taxonListType.equals("Tti")) {
			genomeList = new GenomeList(taxonsFile, taxDataSet, contOnExceptions, false);
		} else if (taxonListType.equals("Tnti")) {
			genomeList = new GenomeList(taxonsFile, taxDataSet, contOnExceptions, true);
		} else if (taxonListType.equals("ALL")) {
			genomeList = null;
			// The full tree always exports inner node labels.
			taxonLabelPolicy |= LABEL_INNERNODES;
		} else {
			System.err.println("unknown taxon file type: " + taxonListType);
			printUsageAndExit(1);
		}

		Tree newickTree = generateTree(taxonLabelPolicy, simple, taxDataSet, genomeList,
		        UNCLASSIFIED_ORGANISMS, omitDublicate, contOnExceptions, deleteInnerNodes,
		        avoidSpeciesGrouping, validateDistances);

		// save tree to the file system
		FileWriter out = new FileWriter(newickFileLocation);
		// Edge weights are written only with -weights.
		out.write(newickTree.toNewick(genWeights));
		out.close();
	}

	public static String getGTBtree(File taxdata) throws IOException {
		return getGTBtree(new TaxDataSet(taxdata));
	}

	/** Returns a simple tree labelled with taxIds, without inner node labels. */
	public static String getGTBtree(TaxDataSet taxdata) {
		// No genome list is given, so the whole taxonomy is used. The policy is exactly 2, so
		// leaves get taxIds and inner names are deleted.
		return generateTree(LABEL_TAXIDS, true, taxdata, null, null,
		        true, false, false, false, false).toNewick(false);
	}

	/** Returns the full taxonomy tree with taxon names as leaf and inner node labels. */
	public static String getFullLabeledTree(TaxDataSet taxdata) {
		// A policy of 256 labels leaves by cleaned name and replaces inner names with taxon names.
		return generateTree(LABEL_INNERNODES, false, taxdata, null, null,
		        false, false, false, false, false).toNewick(false);
	}

	/**
	 * Starts the actual tree generation.
	 */
	private static Tree generateTree(final int taxonLabelPolicy, final boolean simple,
	        final TaxDataSet taxdata, final GenomeList genomelist,
	        final List unclassifiedOrganisms, final boolean omitDublicate,
	        final boolean contOnExceptions, final boolean deleteInnerNodes,
	        final boolean avoidSpeciesGrouping, final boolean validateDistances) {
		Tree returnTree = new Tree();
		// Holds path nodes in the whole-tree case. In the genome-list case it becomes the
		// leaf-per-taxId map, and path nodes go to a separate table.
		Hashtable nodesByTaxId = new Hashtable(taxdata.size());
		if (genomelist != null)
			returnTree = generateSpecificTree(taxonLabelPolicy, taxdata, genomelist,
			        unclassifiedOrganisms, omitDublicate, contOnExceptions,
			        deleteInnerNodes, nodesByTaxId, avoidSpeciesGrouping,
			        validateDistances);
		else
			returnTree = generateEntireTree(taxonLabelPolicy, simple, taxdata,
			        unclassifiedOrganisms, nodesByTaxId);
		// correct inner node labels
		if ((taxonLabelPolicy & LABEL_INNERNODES) > 0) {
			if ((taxonLabelPolicy & LABEL_MASKOPTS) != LABEL_TAXIDS) {
				if (verbose > 0)
					System.out.println("labelling internal edges...");
				replaceInnerNodeLabels(returnTree, taxdata);
			}
		} else {
			// Without the flag, the taxId names of the path nodes are not exported.
			returnTree.deleteInnerNodeNames();
		}
		return returnTree;
	}

	/**
	 * Expands the whole taxdata tree.
	 * 
	 * @param taxonLabelPolicy
	 * @param simple
	 * @param taxdata
	 * @param unclassifiedOrganisms
	 * @param nodesByTaxId
	 * @return
	 */
	private static Tree generateEntireTree(final int taxonLabelPolicy,
	        final boolean simple, final TaxDataSet taxdata,
	        final List unclassifiedOrganisms, Hashtable nodesByTaxId) {
		Tree returnTree = new Tree();
		ArrayList leavesAv = null;
		ArrayList leavesNA = null;
		// The full mode takes every species and subspecies taxon as a leaf, and the subspecies are
		// also repaired. The simple mode takes true leaves and repairs nothing.
		if (!simple) {
			leavesAv = taxdata
			        .getSelection(TaxData.RANK_SPECIES, TaxData.NAMECLASS_SCIENTIFIC_NAME);
			leavesNA = taxdata.getSelection(TaxData.RANK_SUBSPECIES,
			        TaxData.NAMECLASS_SCIENTIFIC_NAME);
			leavesAv.addAll(leavesNA);
		} else {
			leavesAv = taxdata.getTrueLeavesList();
			leavesNA = new ArrayList();
		}
		// Maps taxId to leaf. nodesByTaxId holds the inner path nodes.
		Hashtable nodesPerTaxId = new Hashtable(leavesAv.size());

		for (int i = 0; i < leavesAv.size(); i++) {
			TaxDataSet.TaxData curTD = (TaxData) leavesAv.get(i);
			String cleanName = BacteriaGenome.replaceBadCharsInTaxonLabel(curTD.name); // store
			// only
			// names
			// without
			// illegal
			// chars
			String curLabel = "";
			// Compares the label part of the policy, so 2 and 258 give taxId labels.
			switch (taxonLabelPolicy & LABEL_MASKOPTS) {
			case LABEL_TAXIDS:
				curLabel = Long.toString(curTD.taxId);
				break;
			default:
				curLabel = cleanName;
			}

			if (verbose > 0)
				System.out.println((i + 1) + ". " + cleanName);
			long[] curPath = taxdata.getPathFromRoot(curTD.taxId, null);
			Node newLeaf = addTaxonPathToTree(returnTree, nodesByTaxId, curPath,
			        curLabel);
			nodesPerTaxId.put(new Long(curTD.taxId), newLeaf);
		}
		if (simple)
			System.out.println("A simple tree was generated.");

		if (verbose > 0)
			System.out.println("repairing subspecies-species relations...");
		// Discarding is allowed here because every species and subspecies taxon is a leaf, so a
		// species leaf that already has subspecies below its node can go.
		repairSubspeciesSpeciesRelationship(nodesPerTaxId, leavesNA, true);
		if (unclassifiedOrganisms != null)
			collapseUnclassifiedNodes(unclassifiedOrganisms, returnTree.firstNode,
			        taxdata);
		return returnTree;
	}

	/**
	 * Expands the taxons in genomelist.
	 * 
	 * @param taxonLabelPolicy
	 * @param taxdata
	 * @param genomelist
	 * @param unclassifiedOrganisms
	 * @param omitDublicate
	 * @param contOnExceptions
	 * @param deleteInnerNodes
	 * @param nodesPerTaxId
	 * @param avoidSpeciesGrouping
	 * @param validateDistances
	 * @return
	 * @throws IllegalArgumentException if a taxon is not found and missing taxa are not ignored
	 */
	private static Tree generateSpecificTree(final int taxonLabelPolicy,
	        final TaxDataSet taxdata, final GenomeList genomelist,
	        final List unclassifiedOrganisms, final boolean omitDublicate,
	        final boolean contOnExceptions, final boolean deleteInnerNodes,
	        final Hashtable nodesPerTaxId, final boolean avoidSpeciesGrouping,
	        final boolean validateDistances) throws IllegalArgumentException {
		Tree returnTree = new Tree();
		// just in case one checks for gene duplicates
		ArrayList alreadyGiven = new ArrayList(genomelist.size());
		ArrayList leaves = new ArrayList(genomelist.size());
		ArrayList leavesNA = new ArrayList();
		Hashtable nodesPerTaxIdPrepared = new Hashtable(genomelist.size());
		// used to store the leaves with path to root for distance validation (goeker
		// rules) test
		ArrayList leavesDists = null;
		if (validateDistances)
			leavesDists = new ArrayList(genomelist.size());

		for (int i = 0; i < genomelist.size(); i++) {
			BacteriaGenome curGenome = genomelist.get(i);
			TaxData curTD;
			// A taxonId of 0 means unset, so the taxon is searched from the genome's other data.
			if (curGenome.getTaxonId() != 0)
				curTD = taxdata.getTaxData(curGenome.getTaxonId());
			else
				curTD = taxdata.searchThoroughly(curGenome, System.err);
			if (curTD == null) {
				// With missing taxa ignored, the genome is dropped silently.
				if (!contOnExceptions)
					throw new IllegalArgumentException("taxon not found: " + curGenome);
			} else {
				// set the taxonId just in case it wasn't set before
				if (curGenome.getTaxonId() == 0)
					curGenome.setTaxonId(curTD.taxId);
				// skip taxa that were already given
				Long curTDx = new Long(curTD.taxId);
				if (omitDublicate) {
					if (alreadyGiven.indexOf(curTDx) != -1) {
						System.err
						        .println("taxon is given repeatedly, ignored: "
						                + curGenome);
						// A repeated taxon is skipped before any leaf, path or map entry is made.
						// indexOf scans the list linearly.
						continue;
					} else {
						alreadyGiven.add(curTDx);
					}
				}

				ArrayList names = new ArrayList(10);
				long[] curPath = taxdata.getPathFromRoot(curTD.taxId, names);
				if (verbose > 0) {
					for (int j = 0; j < curPath.length; j++)
						System.out.print(curPath[j] + "\t");
					System.out.println();
					for (int j = names.size() - 1; j >= 0; j--) {
						System.out.print((String) names.get(j));
						System.out.print("; ");
					}
					System.out.println();
				}

				Node newLeaf = addTaxonPathToTree(returnTree, nodesPerTaxIdPrepared,
				        curPath, curGenome, curTD, taxonLabelPolicy);
				leaves.add(newLeaf);
				// Keyed by taxId, so a later genome with the same taxon overwrites the earlier
				// leaf. Only the last leaf per taxon is used by the subspecies repair.
				nodesPerTaxId.put(curTDx, newLeaf);
				if (leavesDists != null) {
					// write this genome's path to it's position
					long[] pathWithGene = new long[curPath.length + 1];
					System.arraycopy(curPath, 0, pathWithGene, 0, curPath.length);
					// Appends the leaf's own taxId so that leaves of different taxa diverge at the
					// end. For example {1,2,3} for taxon 10 becomes {1,2,3,10}.
					pathWithGene[pathWithGene.length - 1] = curTD.taxId;
					leavesDists.add(new Pair(pathWithGene, newLeaf));
				}

				// A taxon counts as subspecies-like if it is a subspecies or its parent is a
				// species.
				if (curTD.rank == TaxData.RANK_SUBSPECIES
				        || taxdata.getParent(curTD).rank == TaxData.RANK_SPECIES) {
					leavesNA.add(curTD);
				}
			}
		}

		// correct the current tree's structure to avoid dublicate taxon/leaf assignments
		rearrangeDuplicateNodes(leaves, nodesPerTaxIdPrepared, taxdata);

		// move SUBSPECIES taxons so that they are children of their parent SPECIES taxon
		repairSubspeciesSpeciesRelationship(nodesPerTaxId, leavesNA, false);
		// group leaves of the same species below a common node
		if (!avoidSpeciesGrouping)
			arrangeSpecies(returnTree.firstNode, taxdata);

		if (unclassifiedOrganisms != null)
			collapseUnclassifiedNodes(unclassifiedOrganisms, returnTree.firstNode,
			        taxdata);
		// Inner nodes of degree 2 are kept whenever inner labels are requested.
		if (deleteInnerNodes
		        && (taxonLabelPolicy & LABEL_INNERNODES) == 0)
			returnTree.deleteUnnecessaryInnerNodes(true);
		if (leavesDists != null) {
			System.out.println("validating distances...");
			// checks the goeker distances with the number of edges
			validateTreeDistancesGoeker(leavesDists, returnTree);
		}

		return returnTree;
	}

	/**
	 * Checks if the distances with the number of edges in the path between two leaves
	 * fulfills the goeker formula. Just prints out
	 * possible discrepancies in system.err but doesn't stop. Must give am arraylist
	 * containing Pair<long path {taxid}, Node leaf>.
	 * 
	 * @param leaves
	 * @param tree
	 */
	private static void validateTreeDistancesGoeker(ArrayList leaves, Tree tree) {
		int length = leaves.size();

		for (int i = 0; i < length; i++) {
			Pair p1 = (Pair) leaves.get(i);
			for (int j = i + 1; j < length; j++) {
				Pair p2 = (Pair) leaves.get(j);
				double dist = Tree.getPathLength(tree.getPath((Node) p1.p2, (Node) p2.p2));
				long[] l1 = (long[]) p1.p1;
				long[] l2 = (long[]) p2.p1;

				int maxLoop = Math.min(l1.length, l2.length);
				int cl = 0;
				// check common length
				while (cl < maxLoop) {
					if (l1[cl] == l2[cl])
						cl++;
					else
						break;
				}

				// Number of edges between two taxonomy paths. For {1,2,3,10} and {1,2,4,11} the
				// common prefix is 2, so the distance is 4 + 4 - 2*2 = 4.
				double goekerDistance = l1.length + l2.length - 2 * cl;
				if (dist != goekerDistance) {
					System.err
					        .println(String
					                .format(
					                        "discrepancy between tree distance and goeker distance:\nd('%s','%s')=%f, should be: %f",
					                        ((Node) p1.p2).getName(),
					                        ((Node) p2.p2).getName(), dist,
					                        goekerDistance));
				}
			}
		}

	}

	/**
	 * Finds inner nodes whose taxon name matches one of the regular expressions in
	 * <i>discards</i> and collapses them: their children are moved to the node's parent
	 * and the node itself is removed.
	 * 
	 * @param discards List of Pattern regular expressions.
	 * @param treeRoot Root node of the tree.
	 * @param taxonomy Taxonomics database able to transform taxId into the taxon label.
	 */
	private static void collapseUnclassifiedNodes(List discards, Node treeRoot,
	        TaxDataSet taxonomy) {
		if (discards == null)
			return;
		if (discards.size() == 0)
			return;

		// Iterates over a copy because collapsing adds children to and removes children from
		// treeRoot during this loop.
		Node[] children = treeRoot.getChildrenSnapshot();
		nextChild: for (int i = 0; i < children.length; i++) {
			Node curChild = children[i];
			// call recursively for this lower level child
			if (curChild.childCount() > 0)
				collapseUnclassifiedNodes(discards, curChild, taxonomy);
			// if it's a inner node with taxId label, compare it to the discard list
			if (curChild.object instanceof Long) {
				TaxData curTD = taxonomy.getTaxData(((Long) curChild.object).longValue());
				for (Iterator iter = discards.iterator(); iter.hasNext();) {
					Pattern pattern = (Pattern) iter.next();
					if (pattern.matcher(curTD.name).matches()) {
						System.out.println("collapsing node " + curTD.name + "...");
						// move children
						while (curChild.childCount() > 0)
							curChild.parent.addChild(curChild
							        .getChild(curChild.childCount() - 1));
						curChild.parent.removeChild(curChild);
						continue nextChild;
					}
				}
			}
		}
	}

	/**
	 * Helper method to avoid that duplicate entries in leaves are expressed by
	 * duplicated paths in the tree. All trees must be rearranged such that the duplicate
	 * leaves are moved to this dupe.
	 * 
	 * @param leaves Leaves carrying their BacteriaGenome as attached object.
	 * @param nodesPerTaxIdPrepared
	 */
	private static void rearrangeDuplicateNodes(final ArrayList leaves,
	        final Hashtable nodesPerTaxIdPrepared, TaxDataSet taxonomy) {
		for (Iterator iter = leaves.iterator(); iter.hasNext();) {
			// get each leaf and check nodesPP for equality of taxIDs
			Node curLeaf = (Node) iter.next();
			// Looks for a path node registered under this leaf's taxId. Such a leaf is moved below
			// that node with weight 0, so the taxon is not expressed twice.
			Node dupNode = (Node) nodesPerTaxIdPrepared.get(((BacteriaGenome) curLeaf.object).getTaxonId());
			if (dupNode == null)
				continue;
			else {
				// breakout if the parent nodes are equal so that no loop can appear
				if (curLeaf.parent == dupNode)
					continue;
				dupNode.addChild(curLeaf);
				curLeaf.weight = 0d;
			}
		}
	}

	/**
	 * This helper method moves SUBSPECIES taxons so that they are children of their
	 * parent SPECIES taxon. Use it if you just extract full taxonomic trees which may
	 * contain both variants of descriptions. I.e. a species entry might include a
	 * subspecies attachment, and may be attachted to another species taxon also.
	 * 
	 * @param nodesPerTaxId
	 * @param leavesNA
	 * @param allowDiscard if you want to allow intermediate inner nodes to be gone
	 *            easily
	 */
	private static void repairSubspeciesSpeciesRelationship(final Hashtable nodesPerTaxId,
	        final ArrayList leavesNA, boolean allowDiscard) {
		for (ListIterator li = leavesNA.listIterator(); li.hasNext();) {
			TaxData curLeaf = (TaxData) li.next();
			Node curNode = (Node) nodesPerTaxId.get(new Long(curLeaf.taxId));
			Long parentTaxId = new Long(curLeaf.parentTaxId);
			Node pNode = (Node) nodesPerTaxId.get(parentTaxId);
			if (pNode == null) {
				continue;
			}
			// The species leaf and the subspecies leaf already hang from the same node, so nothing
			// is moved.
			if (curNode.parent == pNode.parent)
				continue;
			// if the current subspecies is the only child of the SUBSPECIES parent (or
			// protection parameter's not set)
			// replace the SUBSPECIES with it's child
			if (curNode.parent.childCount() == 1 || !allowDiscard) {
				curNode.parent.addChild(pNode);
				// set the new children to non distance
				pNode.weight = 0d;
				// ensure that no node name will occur two times in one subtree, else
				// parser will choke
				if (pNode.name.equals(curNode.parent.name)) {
					curNode.parent.name = BacteriaGenome
					                .replaceBadCharsInTaxonLabel(pNode.name + "/"
					                        + curNode + " group");
				}
			} else {
				// prepare to delete that inner node
				pNode.parent.removeChild(pNode);
				// remove this taxId to avoid accidents down the road.
				nodesPerTaxId.remove(parentTaxId);
				if (verbose > 0)
					System.out.println("discarded: " + pNode.name);
			}
		}
	}

	/**
	 * Replaces labels of all inner nodes with their representatives in the taxonomy.
	 * This only makes much sense when labelling original taxIds in the first place.
	 * 
	 * @param tree
	 * @param taxdata
	 */
	private static void replaceInnerNodeLabels(Tree tree, TaxDataSet taxdata) {
		LinkedList nodeStack = tree.firstNode.getSubTreeAsLinkedList();
		for (ListIterator li = nodeStack.listIterator(); li.hasNext();) {
			Node curNode = (Node) li.next();
			// ignore leaves and the virtual root
			if (curNode.isLeaf() || curNode.isHiddenRoot || curNode.name.equals(""))
				continue;
			TaxData curTD = taxdata.getTaxData(Long.parseLong(curNode.name));
			if (curTD != null)
				curNode.name = BacteriaGenome.replaceBadCharsInTaxonLabel(curTD.name);
			else
				curNode.name = "";
		}
	}

	/**
	 * Recursive helper method which ensures that taxa of certain species are gathered
	 * below one node, containing exact one (1!) species leaf or inner species node if
	 * this position is occupied by a tree. If there was only one child already, nothing
	 * will be done.
	 * 
	 * @param curNode Node to check for its children.
	 */
	private static void arrangeSpecies(Node curNode, TaxDataSet taxonomy) {
		if (curNode.childCount() == 0)
			return;

		ArrayList leaves = new ArrayList();
		for (int i = 0; i < curNode.childCount(); i++) {
			Node child = curNode.getChild(i);
			if (child.childCount() != 0)
				arrangeSpecies(child, taxonomy);
			else {
				leaves.add(child);
			}
		}

		ArrayList sameTaxa;
		for (ListIterator li = leaves.listIterator(); li.hasNext();) {
			Node curLeaf = (Node) li.next();
			BacteriaGenome indexGenome = (BacteriaGenome) curLeaf.object;
			sameTaxa = new ArrayList();
			sameTaxa.add(curLeaf);
			// get all leaves from the current nextIndex on with the same parent node with
			// the same taxId
			for (ListIterator li2 = leaves.listIterator(li.nextIndex()); li2.hasNext();) {
				Node comLeaf = (Node) li2.next();
				BacteriaGenome curGenome = (BacteriaGenome) comLeaf.object;
				// compare the taxon ids and collect equal ones in sameTaxa
				if (indexGenome.getTaxonId() == curGenome.getTaxonId()) {
					sameTaxa.add(comLeaf);
				}
			}
			// nothing to do or leaf was integrated
			if (sameTaxa.size() == 1)
				continue;
			else {
				// if there are more leaves grouped at this node and they have all the same
				// taxon id
				if (sameTaxa.size() == curNode.childCount()) {
					// search for the "one and only" species or subspecies
					boolean singleSpecies = false;
					boolean singleSubspecies = false;
					Node dubLeaf;
					for (Iterator iterator = sameTaxa.iterator(); iterator.hasNext();) {
						dubLeaf = (Node) iterator.next();
						BacteriaGenome curGenome = (BacteriaGenome) dubLeaf.object;
						TaxData curTD = taxonomy.getTaxData(curGenome.getTaxonId());
						singleSpecies |= (curTD.rank == TaxData.RANK_SPECIES);
						singleSubspecies |= (curTD.rank == TaxData.RANK_SUBSPECIES || taxonomy
						        .getParent(curTD).rank == TaxData.RANK_SPECIES);
						// the grouping must not be done when having a subtree and a
						// species, this would end in an erroneous grouping since this
						// doesn't represent the real evolutionary process
						if (singleSpecies && singleSubspecies) {
							return;
						}
					}
					// extends the weight of the dublicates parent node to make it the
					// representative of all it's children
					// (but it keeps it's own distance to it's parent node...)
					curNode.weight++;
					// set the children to zero-weight to have a superdegenerated
					// delete-nodes
					for (Iterator iterator = sameTaxa.iterator(); iterator.hasNext();) {
						dubLeaf = (Node) iterator.next();
						if (dubLeaf.weight <= 0)
							throw new IllegalArgumentException(
							        "leaf with a weight <=0, cannot reduce!");
						dubLeaf.weight = 0d;
					}
					return;
				} else if (sameTaxa.size() > 1) {
					// this new species node will unite all elements which must have the
					// same distances for it's tight relationship
					Node newSpeciesNode = curNode.createChild();
					newSpeciesNode.weight = 1;
					// get each same taxon leaf, remove it and attach it to new pos
					for (ListIterator li3 = sameTaxa.listIterator(); li3.hasNext();) {
						Node dubLeaf2 = (Node) li3.next();
						curNode.removeChild(dubLeaf2);
						newSpeciesNode.addChild(dubLeaf2);
						dubLeaf2.weight = 0d;
					}
					// also remove them from the leaves list
					leaves.removeAll(sameTaxa);
					// to now worry about creating concurrent modification exceptions set
					// the listiterator anew
					li = leaves.listIterator();
					continue;
				}
			}
		}
	}

	/**
	 * Prints out the help and exits.
	 * 
	 * @param retCode System exit code.
	 */
	private static void printUsageAndExit(final int retCode) {
		StringWriter sw = new StringWriter();
		sw.write("Usage:\tTaxdata2Tree <qu_xxx.txt> -iFL <files_length> <outtree.newick> [options]\n");
		sw.write("or:\tTaxdata2Tree <qu_xxx.txt> -iT <textfile 1 taxon per line with accession id> <outtree.newick> [options]\n");
		sw.write("or:\tTaxdata2Tree <qu_xxx.txt> -iTna <textfile 1 taxon per line> <outtree.newick> [options]\n");
		sw.write("or: tTaxdata2Tree <qu_xxx.txt> -iTti <textfile 1 taxon ID per line> <outtree.newick> [options]\n");
		sw.write("or: tTaxdata2Tree <qu_xxx.txt> -iTnti <textfile Arbitrary_Name_TaxId per line> <outtree.newick> [options]\n");
		sw.write("or:\tTaxdata2Tree <qu_xxx.txt> -iALL [options]\n");
		sw
		        .write("Instead of <qu_xxx.txt>, a ftp url to taxdmp.zip can be given.\n\n");
		sw.write("currently supported options:\n");
		sw.write("-long\t prints out long taxon names\n");
		sw.write("-v\t verbose output\n");
		sw.write("-taxIds\t write taxIds as labels (internal labels included)\n");
		sw.write("-longTaxIds\t write long taxon name and taxId as labels\n");
		sw.write("-longAccession\t write full name plus accession id\n");
		sw
		        .write("-simple\t simple algorithm, no repair of subspecies/species relationships.\nOnly valid if -iALL is given\n");
		sw.write("-innerNodeLabels\t export tree with labeled inner nodes\n");
		sw.write("-unique\t omits duplicate taxa\n");
		sw.write("-ignoreMissingTaxa\tcontinue if a taxon cannot be found\n");
		sw.write("-noDelInnerNodes\tdon't delete inner nodes of degree=2\n");
		sw
		        .write("-collapseList < file with one regExpr per line>\tcollapse inner nodes matching the regExprs in file\n");
		sw.write("-collapseUnclassified\tcollapse standard list of unclassified organisms\n");
		sw.write("-multiChromosomesOff\t no detection of multiple chromosomes.\n");
		sw
		        .write("-noSpeciesGrouping\t deactivates the grouping of taxa having the same species.\n");
		sw.write("-weights\texport tree with weights\n");
		sw.write("-validate\n-validateDistances\tvalidate leaf distances by testing for the goeker rule\n");
		sw
		        .write("-inf=[GEITA]+\tformat of the input species Ids.\n[G]enus, [E]pitheton, [I]gnore, [T]axId, [A]ccessionId separated by underscores.\n");
		sw
		        .write("This version only supports 'GEITA' and no further combination.\n");
		sw.write('\n');
		System.out.println(sw.toString());
		System.exit(retCode);

	}

	/**
	 * Adds the leaves to the tree in accordance to its parents.
	 * 
	 * @param tree
	 * @param taxPathNodes
	 * @param taxPath
	 * @param gene
	 * @param data
	 * @param taxonLabelPolicy
	 */
	private static Node addTaxonPathToTree(final Tree tree,
	        final Hashtable taxPathNodes, final long[] taxPath,
	        final BacteriaGenome gene, final TaxDataSet.TaxData data,
	        final int taxonLabelPolicy) {
		String name = "";
		// Only the low byte chooses the label. The 256 inner-node flag is masked off, so -taxIds
		// (2 | 256 = 258) still takes the taxId case here (258 & 255 = 2).
		switch (taxonLabelPolicy & LABEL_MASKOPTS) {
		case LABEL_ACCESSION:
			name = gene.getGenebankid()[0];
			break;
		case LABEL_GIVENNAME:
			name = BacteriaGenome.replaceBadCharsInTaxonLabel(gene.toString());
			break;
		case LABEL_TAXIDS:
			name = Long.toString(data.taxId);
			break;
		case LABEL_GIVENNAMETAXIDS:
			name = String.format("%s_%s",
			        BacteriaGenome.replaceBadCharsInTaxonLabel(gene.toString()),
			        Long.toString(data.taxId));
			break;
		case LABEL_NAMEANDACCESSION:
			name = BacteriaGenome.replaceBadCharsInTaxonLabel(gene.toString());
			// The separator is added only when missing, e.g. "Foo_bar" becomes "Foo_bar_" followed
			// by the first accession.
			if (!name.endsWith("_"))
				name += "_";
			name += gene.getGenebankid()[0];
			break;
		default:
			// Any low byte other than 0 to 4 ends here.
			throw new Error("taxonLabelPolicy invalid");
		}
		// return added leaf node
		Node newLeaf = addTaxonPathToTree(tree, taxPathNodes, taxPath, name);
		// rearrangeDuplicateNodes and arrangeSpecies cast this object to BacteriaGenome.
		newLeaf.object = gene;
		return newLeaf;
	}

	/**
	 * Adds the leaves to the tree in accordance to its parents.
	 * 
	 * @param tree
	 * @param searchTable
	 * @param taxPath
	 * @param name
	 * @return
	 */
	private static Node addTaxonPathToTree(final Tree tree, final Hashtable searchTable,
	        final long[] taxPath, final String name) {

		// work down the path by getting or allocating path nodes
		Node parentNode = tree.firstNode;
		// Existing path nodes are reused by taxId, so shared path prefixes merge. Each new node is
		// named by its taxId, weighs 1 and stores the taxId as a Long, which collapsing and inner
		// relabelling rely on.
		for (int j = 0; j < taxPath.length; j++) {
			Long curKey = new Long(taxPath[j]);
			Node curNode = (Node) searchTable.get(curKey);
			if (curNode == null) {
				// path node doesn't exist, so create
				curNode = parentNode.createChild(Long.toString(taxPath[j]), 1d);
				curNode.object = curKey;
				// the hash table should only contain tree's inner nodes
				searchTable.put(curKey, curNode);
			}
			parentNode = curNode;
		}
		// now parentNode represents the the final leaf's parent
		return parentNode.createChild(name, 1d);
	}

	private static ArrayList readUnclassifiedList(File listFile) throws IOException {
		ArrayList ret = new ArrayList();
		BufferedReader read = new BufferedReader(new FileReader(listFile));
		try {
			String curLine;
			while ((curLine = read.readLine()) != null) {
				// Every line becomes one pattern, empty lines included. An invalid expression
				// throws PatternSyntaxException.
				ret.add(Pattern.compile(curLine));
			}
		} finally {
			read.close();
		}
		return ret;
	}

}

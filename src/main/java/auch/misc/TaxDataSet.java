/*
 * Holds taxonomy entries (id, parent id, name, rank, name class) in load order, finds them by name
 * patterns and walks their parent links. Entries come from a tab-separated file or from add().
 * updateStructures must run afterwards to build the id index, which prefers scientific-name
 * entries, and to recompute leaf flags. Name searches scan the list in order under the searchBase
 * filter and return the first entry whose whole name matches. searchThoroughly chains these
 * searches from strict to loose, bounded by a level.
 */
package auch.misc;

import auch.blasthsp.BacteriaGenome;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
	Data structure for the taxnonomy from NCBI Data, with some searching capabilites
*/
public class TaxDataSet {
	/**
	 * All entries, synonyms included, in load or add order; the first match a search returns
	 * depends on this order.
	 */
	private ArrayList<TaxData> data;
	/**
	 * One entry per taxId, rebuilt by updateStructures; entries added later are missing until it
	 * runs again.
	 */
	private Hashtable<Long, TaxData> htTaxIds;
	/**
	 * Filter applied in searchRegExpr; expected to be one of the SEARCH_ constants.
	 */
	private int searchBase = SEARCH_ALLCLADES;
	public final static int SEARCH_ALLCLADES = -1;
	public final static int SEARCH_SPECIESANDSUBSPECIES = 0;
	public final static int SEARCH_REASONABLELEAVES = 1;

	/**
	 * Values for searchThoroughly's level, each the number of relaxation steps allowed: 0 allows
	 * only genus-species-strain, 3 reaches genus only, and SEARCHLEVEL_ALL sets no limit.
	 */
	public final static int SEARCHLEVEL_GENUSSPECIESSTRAIN = 0;
	public final static int SEARCHLEVEL_GENUSSPECIES       = 1;
	public final static int SEARCHLEVEL_GENUSSTRAIN        = 2;
	public final static int SEARCHLEVEL_GENUS              = 3;
	public final static int SEARCHLEVEL_ALL              = 0x7fffffff;

	public TaxDataSet() {
		data = new ArrayList<TaxData>();
		htTaxIds = new Hashtable<Long, TaxData>();
	}

	/**
	 * Each line must hold the six tab-separated fields written by TaxData.toString, as saveToFile
	 * produces them; the stored leaf flags are then recomputed.
	 */
	public TaxDataSet(File taxInfoFile) throws IOException {
		this();
		data.ensureCapacity(300000);
		BufferedReader in = new BufferedReader(new FileReader(taxInfoFile));
		String s;
		while ((s = in.readLine()) != null) {
			data.add(new TaxData(s.split("\t")));
		}
		in.close();
		updateStructures();
	}

	/**
	 * Affects every later search, including those run by searchThoroughly.
	 */
	public void setSearchBase(int searchBase) {
		this.searchBase = searchBase;
	}

	public TaxData searchExactMatch(String gss) {
		// Underscores become spaces and the text goes into the pattern unescaped, so '.' or '('
		// act as regex syntax.
		return searchRegExpr("^"+gss.replace('_', ' ')+"$");
	}

	/**
	 * Tries up to three patterns, each of which must match the whole name from its start: strict,
	 * then allowing extra text after the strain, then using only the first word of a multi-word
	 * strain, recursively. Example: Escherichia, coli, K-12 matches "Escherichia coli str. K-12"
	 * and "Escherichia coli K-12", and loosely "Escherichia coli K-12 substr. x". An empty strain
	 * falls back to searchSpecies.
	 */
	public TaxData searchGenusSpeciesStrain(String genus, String species, String strain) {
		if (strain.equals(""))
			return searchSpecies(genus, species);
		// The optional subspecies part repeats the same species word, as in "Salmonella enterica
		// subsp. enterica".
		String p = genus + " *(sp\\.)? *" + species + "( +subsp\\. +" + species + ")?" + " +(str\\.|strain)? *" + strain + "$";
		TaxData s = searchRegExpr(p);
		if (s == null) {
			// try sloppy search, strain id might have some attached information (example: E. coli ATCC number)
			p = genus + " *(sp\\.)? *" + species + "( +subsp\\. +" + species + ")?" + " +(str\\.|strain)? *" + strain + "([^A-Za-z0-9-]+.*|$)";
			s = searchRegExpr(p);
		}
		if (s == null) {
			// try even slopier search, take the 1st token only (if there is more than one)
			String[] pieces = strain.split(" +");
			if (pieces.length > 1)
				return searchGenusSpeciesStrain(genus, species, pieces[0]);
		}
			
		return s;
	}

	public TaxData searchSpecies(String genus, String species) {
		// Accepts the genus, an optional "sp.", the species and nothing more. The fallback also
		// accepts any tail that begins with a character other than a letter, digit or '-'.
		String p = genus + " *(sp\\.)? *" +  species+"$";
		TaxData s = searchRegExpr(p);
		if (s == null) {
			// try sloppy search, species might contain subspecies or strain information
			p = genus + " *(sp\\.)? *" + species + "([^A-Za-z0-9-]+.*|$)";
			s = searchRegExpr(p);
		}
		return s;
	}

	public TaxData searchGenusStrain(String genus, String strain) {
		// Same shape as searchSpecies with the strain in the species slot, so "Genus strain" and
		// "Genus sp. strain" match.
		String p = genus+" *(sp\\.)? *" + strain + "$";
		TaxData s = searchRegExpr(p);
		if (s == null) {
			// try sloppy search, strain id might have some attached information (example: E. coli ATCC number)
			p = genus + " *(sp\\.)? *" + strain + "([^A-Za-z0-9-]+.*|$)";
			s = searchRegExpr(p);
		}
		return s;
	}

	public TaxData searchGenus(String genus) {
		// Accepts "Genus", "Genus sp." and trailing spaces only.
		String p = genus+"( +sp\\.)? *$";
		return searchRegExpr(p);
	}

	/**
	 * Linear scan. Matcher.matches requires the whole name to match, so anchors are implied. A
	 * searchBase outside the three constants leaves found true and filters nothing. Returns null
	 * when no entry matches.
	 */
	public TaxData searchRegExpr(String expr) {
		Pattern p = Pattern.compile(expr);
		Matcher m = p.matcher("");
		for (ListIterator it = getListIterator(); it.hasNext();) {
			TaxData d = (TaxData)it.next();
			boolean found = true;
			switch (searchBase) {
				case SEARCH_ALLCLADES: break;
				case SEARCH_SPECIESANDSUBSPECIES: found = (d.rank == TaxData.RANK_SPECIES || d.rank == TaxData.RANK_SUBSPECIES); break;
				case SEARCH_REASONABLELEAVES: found = isReasonableLeaf(d); break; 

			}
			if (found && m.reset(d.name).matches())
				return d;
		}
		return null;
	}

	/**
	 * Follows parent links from id until an entry is missing or is its own parent. Each step
	 * records the parent id and the current name, so ids come out root first without id itself,
	 * while taxPath gets names from id upward without the root. Example: chain 1 <- 2 <- 3 with id
	 * 3 gives [1, 2] and taxPath [name of 3, name of 2]. An unknown id gives an empty array.
	 */
	public long[] getPathFromRoot(long id, ArrayList<String> taxPath) {
		ArrayList<Long> pathTaxIds = new ArrayList<Long>();
		TaxData d;
		for (long did = id; (d = getTaxData(did)) != null; did = d.parentTaxId) {
			if (d.parentTaxId == d.taxId)
				break; // reached root
			// The assignment here and the loop update both set did to the same parent id.
			pathTaxIds.add(new Long(did = d.parentTaxId));
			if (taxPath != null)
				taxPath.add(d.name);
		}
		long[] taxIds = new long[pathTaxIds.size()];
		for (int tick = pathTaxIds.size()-1, i=0; tick >= 0; tick--, i++)
			taxIds[i] = pathTaxIds.get(tick);
		return taxIds;
	}

	/**
	 * Returns the indexed entry, which is the scientific name when one exists, or null.
	 */
	public TaxData getTaxData(long taxId) {
		return htTaxIds.get(new Long(taxId));
	}

	/**
	 * A synonym maps to the indexed entry for its id.
	 */
	public TaxData searchSciNameTaxId(TaxData d) {
		if (d.nameClass == TaxData.NAMECLASS_SCIENTIFIC_NAME)
			return d;
		return getTaxData(d.taxId);
	}

	public int size() {
		return data.size();
	}

	public TaxData get(int i) {
		return data.get(i);
	}

	public TaxData getParent(long taxId) {
		return getParent(getTaxData(taxId));
	}

	public TaxData getParent(TaxData d) {
		return getTaxData(d.parentTaxId);
	}

	public ListIterator getListIterator() {
		return data.listIterator();
	}

	public void add(TaxData taxData) {
		data.add(taxData);
	}

	/**
	 * The first pass indexes each id and replaces a held entry only when that entry is not a
	 * scientific name. So the first scientific-name entry wins, and otherwise the last entry does;
	 * this pass also marks every entry as a leaf. The second pass clears the flag only on each
	 * entry's indexed parent, so synonyms stay marked as leaves and a self-parented root clears
	 * its own flag.
	 */
	public void updateStructures() {
		data.trimToSize();
		htTaxIds = new Hashtable<Long, TaxData>(data.size());
		for (ListIterator it = getListIterator(); it.hasNext(); ) {
			TaxData d = (TaxData)it.next();
			Long id = new Long(d.taxId);
			TaxData d0 = htTaxIds.get(id);
			d.isLeaf = true;
			if (d0 != null) {
				if (d0.nameClass != TaxData.NAMECLASS_SCIENTIFIC_NAME)
					htTaxIds.put(id, d);
			} else {
				htTaxIds.put(id, d);
			}
		}
		for (ListIterator it = getListIterator(); it.hasNext(); ) {
			TaxData d = (TaxData)it.next();
			TaxData p = htTaxIds.get(new Long(d.parentTaxId));
			if (p != null)
				p.isLeaf = false;
		}
	}

	/**
	 * RANK_IGNORE and NAMECLASS_IGNORE switch off that filter; with both, every entry is returned.
	 */
	public ArrayList<TaxData> getSelection(int rank, int nameClass) {
		ArrayList<TaxData> sel = new ArrayList<TaxData>();
		for (ListIterator it = getListIterator(); it.hasNext(); ) {
			TaxData td = (TaxData)it.next();
			boolean a = true;
			if (rank != TaxData.RANK_IGNORE)
				a &= td.rank == rank;
			if (nameClass != TaxData.NAMECLASS_IGNORE)
				a &= td.nameClass == nameClass;
			if (a)
				sel.add(td);
		}
		return sel;
	}

	/**
	 * Synonyms are skipped; the leaf test uses the rule in isReasonableLeaf.
	 */
	public ArrayList<TaxData> getReasonableLeavesList() {
		ArrayList<TaxData> sel = new ArrayList<TaxData>();
		for (ListIterator it = getListIterator(); it.hasNext(); ) {
			TaxData td = (TaxData)it.next();
			if (td.nameClass != TaxData.NAMECLASS_SCIENTIFIC_NAME)
				continue;
			if (isReasonableLeaf(td))
				sel.add(td);
		}
		return sel;
	}

	public ArrayList<TaxData> getTrueLeavesList() {
		ArrayList<TaxData> sel = new ArrayList<TaxData>();
		for (ListIterator it = getListIterator(); it.hasNext(); ) {
			TaxData td = (TaxData)it.next();
			if (td.nameClass != TaxData.NAMECLASS_SCIENTIFIC_NAME)
				continue;
			if (td.isLeaf)
				sel.add(td);
		}
		return sel;
	}

	/**
	 * For a scientific-name entry, isReasonableLeaf reduces to the leaf flag or a
	 * species/subspecies rank. Excluding those ranks therefore keeps leaves of other ranks, such
	 * as no rank or genus.
	 */
	public ArrayList<TaxData> getRampantLeaves() {
		ArrayList<TaxData> sel = new ArrayList<TaxData>();
		for (ListIterator it = getListIterator(); it.hasNext(); ) {
			TaxData td = (TaxData)it.next();
			if (td.nameClass != TaxData.NAMECLASS_SCIENTIFIC_NAME)
				continue;
			if (isReasonableLeaf(td)) {
				if (td.rank == TaxData.RANK_SPECIES || td.rank == TaxData.RANK_SUBSPECIES)
					continue;
				sel.add(td);
			}
		}
		return sel;
	}

	/**
	 * Writes one toString line per entry, the format the File constructor reads.
	 */
	public void saveToFile(File f) throws IOException {
		FileWriter out = new FileWriter(f);	
		for (ListIterator it = getListIterator(); it.hasNext(); ) {
			TaxData td = (TaxData)it.next();
			out.write(td.toString());
			out.write("\n");
		}
		out.close();
	}

	/**
	 * One taxonomy row. Rank and name class are stored as ints from the constants below; isLeaf is
	 * set by updateStructures.
	 */
	public static final class TaxData {
		public long taxId, parentTaxId;
		public String name;
		public int rank;
		public int nameClass;
		private boolean isLeaf;
		public Object additionalData;

		public static final int RANK_IGNORE = -200;
		public static final int RANK_UNKNOWN = -2;
		public static final int RANK_NORANK = -1;
		public static final int RANK_KINGDOM = 1;
		public static final int RANK_PHYLUM = 2;
		public static final int RANK_CLASS = 3;
		public static final int RANK_ORDER = 4;
		public static final int RANK_FAMILY = 5;
		public static final int RANK_VARIETAS = 90;
		public static final int RANK_GENUS = 98;
		public static final int RANK_SPECIESGROUP = 99;
		public static final int RANK_SPECIES = 100;
		public static final int RANK_SUBSPECIES = 101;

		public static final int NAMECLASS_UNKNOWN = -1;
		public static final int NAMECLASS_IGNORE = -2;
		public static final int NAMECLASS_SCIENTIFIC_NAME = 0;


		/**
		 * Parallel to iTable: the same index gives a rank's name and its code, used in both
		 * directions by getRank and rankToString.
		 */
		static final String[] sTable = {
			"species", "subspecies", "species group", "genus", "kingdom", "phylum", "class", "order", "family", "no rank", "varietas",
		};
		static final int[] iTable = {
			RANK_SPECIES, RANK_SUBSPECIES, RANK_SPECIESGROUP, RANK_GENUS, RANK_KINGDOM, RANK_PHYLUM, RANK_CLASS, RANK_ORDER, RANK_FAMILY, RANK_NORANK, RANK_VARIETAS, 
		};

		/**
		 * Fields arrive in toString order. A name containing a tab shifts the fields, and fewer
		 * than six fields throws ArrayIndexOutOfBoundsException; a leaf flag of -1 means leaf.
		 */
		public TaxData(String[] data) { // create from a tab-separated line as written by toString()
			int tick = 0;
			taxId = Long.parseLong(data[tick++]);
			name = data[tick++];
			parentTaxId = Long.parseLong(data[tick++]);
			rank = Integer.parseInt(data[tick++]);
			nameClass = Integer.parseInt(data[tick++]);
			isLeaf = Integer.parseInt(data[tick++]) == -1;
		}

		/**
		 * isLeaf stays false until updateStructures runs.
		 */
		public TaxData(long taxId, long parentTaxId, String name, int rank, int nameClass) {
			this.taxId = taxId;
			this.parentTaxId = parentTaxId;
			this.name = name;
			this.rank = rank;
			this.nameClass = nameClass;
		}

		public void setRank(String string) {
			rank = getRank(string);
		}

		public void setNameClass(String string) {
			nameClass = getNameClass(string);
		}

		@Override
		public String toString() {
			// Leaf is written as -1 and non-leaf as 0, matching the String[] constructor.
			return taxId+"\t"+name+"\t"+parentTaxId+"\t"+rank+"\t"+nameClass+"\t"+(isLeaf?-1:0);
		}

		/**
		 * Only the exact text "scientific name" is recognised; every other class maps to
		 * NAMECLASS_UNKNOWN.
		 */
		public static int getNameClass(String string) {
			if (string.equals("scientific name"))
				return NAMECLASS_SCIENTIFIC_NAME;
			return NAMECLASS_UNKNOWN;
		}

		/**
		 * Trimmed, case-sensitive exact lookup; unlisted ranks give RANK_UNKNOWN.
		 */
		public static int getRank(String string) {
			string = string.trim();
			for (int i = 0; i < sTable.length; i++) {
				if (string.equals(sTable[i]))
					return iTable[i];
			}
			return RANK_UNKNOWN;
		}

		/**
		 * RANK_UNKNOWN and RANK_IGNORE are not in the table, so they print as "<unknown>".
		 */
		public static String rankToString(int rank) {
			for (int i=0;i<iTable.length;i++)
				if (rank == iTable[i])
					return sTable[i];
			return "<unknown>";
		}

		public String rankToString() {
			return rankToString(rank);
		}

		public  Long getTaxId() {
			return new Long(taxId);
		}

		/**
		 * Only taxId 1 counts here, whereas getPathFromRoot stops at any self-parented entry.
		 */
		public boolean isRoot() {
			return taxId == 1;
		}

	}

	/**
	 * Resolves to the indexed entry first, because updateStructures clears leaf flags only on
	 * indexed entries; an unknown id yields false.
	 */
	public boolean isReasonableLeaf(TaxData d) {
		d = searchSciNameTaxId(d);
		if (d != null)
			return d.isLeaf || d.rank == TaxData.RANK_SPECIES || d.rank == TaxData.RANK_SUBSPECIES;
		return false;
	}
	
	/**
	 * Each failed step increments relaxed, and once it exceeds level the method returns null.
	 * Example with level 1: the full match fails, relaxed 1 allows searchSpecies, and if that also
	 * fails relaxed 2 ends with null. With an empty strain the genus-strain step still counts
	 * toward level but searches nothing.
	 */
	public TaxData searchThoroughly(String genome, String species, String strain, int level, PrintStream messageStream) {
		TaxData td = null;
		// A null stream is replaced by one writing to a discarded in-memory buffer, so the println
		// calls below need no null checks.
		if (messageStream == null)
			messageStream = new PrintStream(new ByteArrayOutputStream());
		String genomeId = genome;
		if (species != null)
			genomeId += " "+species;
		if (strain != null)
			genomeId += " "+strain;
		// number of relaxation steps taken so far, limited by level
		int relaxed = 0;
		if ((td = searchGenusSpeciesStrain(genome, species, strain)) == null) {
			if (++relaxed > level)
				return null;
			if ((td = searchSpecies(genome, species)) != null) {
				if (!strain.equals(""))
					messageStream.println("relaxed checking (genus + species): "+genomeId+", found: "+td.name);
			} else {
				if (++relaxed > level)
					return null;
				if (!strain.equals(""))
					td = searchGenusStrain(genome, strain);
				if (td != null) {
					messageStream.println("relaxed checking (genus + strain): "+genomeId+", found: "+td.name);
				} else {
					if (++relaxed > level)
						return null;
					if ((td = searchGenus(genome)) != null) {
						messageStream.println("very relaxed checking (genus only): "+genomeId+", found: "+td.name);
					} else {
						messageStream.println("** no data set: "+genomeId);
					}
				}
			}
		}
		return td;
	}
	
	public TaxData searchThoroughly(BacteriaGenome g, int level, PrintStream messageStream) {
		return searchThoroughly(g.getGenus(), g.getSpecies(), g.getStrain(), level, messageStream);
	}
	
	public TaxData searchThoroughly(BacteriaGenome g, PrintStream messageStream) {
		return searchThoroughly(g.getGenus(), g.getSpecies(), g.getStrain(), SEARCHLEVEL_ALL, messageStream);
	}

	/**
	 * Builds a BacteriaGenome from the description via setName, then searches with its genus,
	 * species and strain.
	 */
	public TaxData searchThoroughly(String genomeDesc, int level, PrintStream messageStream) {
		BacteriaGenome bg = new BacteriaGenome();
		bg.setName(genomeDesc);
		return searchThoroughly(bg, level, messageStream);
	}
	
	
}

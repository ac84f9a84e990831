package auch.blasthsp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * A representation of a bacteria genome.
 */
public class BacteriaGenome {

	/**
	 * One length per chromosome, in the order the chromosomes were read or merged. getLength sums
	 * them and translateAddressConcatenatedChromosomes walks them in this order.
	 */
	private long[] length;
	/**
	 * Row n belongs to the genome at index n in owner. Column 0 is used when this genome is bg1
	 * and column 1 when it is bg2. The array is created on the first set, and only for
	 * multi-chromosome genomes.
	 */
	private long[][] matchesLength = null;
	private long matchesCount = 0;
	private long taxonId = 0;
	private String genus = "";
	private String species = "";
	private String[] strains;
	private String[] genebankid;
	private GenomeList owner;
	private String origTitle;

	public BacteriaGenome() {
		setLength(0);
		strains = new String[1];
		strains[0] = "";
		genebankid = new String[1];
		genebankid[0] = "";
		owner = null;
	}

	public BacteriaGenome(GenomeList gl) {
		this();
		owner = gl;
	}

	public BacteriaGenome(File f, GenomeList gl) throws Exception {
		length = new long[1];
		genebankid = new String[1];
		strains = new String[1];
		strains[0] = "";
		owner = gl;
		readLength(f);
	}

	public BacteriaGenome(long l, String name, GenomeList gl) {
		setLength(l);
		genebankid = new String[1];
		genebankid[0] = name;
		owner = gl;
		strains = new String[1];
		strains[0] = "";
	}

	public BacteriaGenome(long l, String genus, String species, String strain, String name, GenomeList gl) {
		setLength(l);
		genebankid = new String[1];
		genebankid[0] = name;
		owner = gl;
		this.genus = genus;
		this.species = species;
		strains = new String[1];
		strains[0] = strain;
	}

	/**
	 * Returns the size of the whole BacteriaGenome, ie. the sum of the length of all 
	 * its chromosomes.
	 * @return the sum of all chromosomal lengths.
	 */
	public long getLength() {
		long l = length[0];

		for (int x=1; x<length.length; x++) {
			l += length[x];
		}

		return l;
	}
	
	/**
	 * Sets the array of lengths of the chromosomes of this genome.
	 * @param length array of the length of the chromosomes.
	 */
	public void setLengths(long[] length) {
		// The array is stored, not copied, so later changes by the caller show up here.
		this.length = length;
	}
	
	/**
	 * Sets the length of one-chromosome genome.
	 * This is equivalent to 'setLengths(new long[] {o});' 
	 * @param o the length of the chromosome of the genome.
	 */
	public void setLength(long o) {
		length = new long[1];
		length[0] = o;
	}

	/**
	 * Gets the genus of the genome.
	 * @return the genus.
	 */
	public String getGenus() {
		return genus;
	}

	/**
	 * Gets the name of the species of the genome.
	 * @return the species.
	 */
	public String getSpecies() {
		return species;
	}

	/**
	 * Gets the strain(s) of the genome.
	 * @return the strain concatenated as one string.
	 */
	public String getStrain() {
		StringBuilder sb = new StringBuilder();

		for (int x=0; x<strains.length; x++) {
			if (x>0) sb.append(' ');
			sb.append(strains[x]);
		}

		return sb.toString();
	}

	/**
	 * Gets an array of the strains of this genome.
	 * @return an array of strain names.
	 */
	public String[] getStrains() {
		// A copy is returned so callers cannot alter the stored strains.
		return strains.clone();
	}

	/**
	 * Gets an array of genebank ids for the different chromosomes of the genome.
	 * @return array of genebankids.
	 */
	public String[] getGenebankid() {
		return genebankid.clone();
	}

	public long getMatchesLength(BacteriaGenome bg1, BacteriaGenome bg2) throws Exception {
		// Single-chromosome genomes keep no per-pair lengths and always report 0, as do genomes
		// where nothing was set yet.
		if (length.length==1 || matchesLength==null) return 0;

		if (this==bg1) {
			// owner.indexOf goes through equals, so the row is found by genus, species and
			// strains, not by identity.
			return matchesLength[owner.indexOf(bg2)][0];
		} else if (this==bg2) {
			return matchesLength[owner.indexOf(bg1)][1];
		} else {
			throw new Exception ("BacteriaGenomes.getMatchesLength: this != BG1 && this != BG2");
		}
	}

	public void setMatchesLength(BacteriaGenome bg1, BacteriaGenome bg2, long value) throws Exception {
		// Ignored for single-chromosome genomes, matching the 0 the getter returns.
		if (length.length==1) return;
		// The rows are sized by the owner's genome count at the first call.
		if (matchesLength==null) matchesLength = new long[owner.size()][2];

		if (this==bg1) {
			matchesLength[owner.indexOf(bg2)][0] = value;
		} else if (this==bg2) {
			matchesLength[owner.indexOf(bg1)][1] = value;
		} else {
			throw new Exception ("BacteriaGenomes.setMatchesLength: this != BG1 && this != BG2");
		}
	}

	public String getOrigTitle() {
		return origTitle;
	}

	/**
	 * sets the name of the genome and parses genus, species, strains and genebank id from it.
	 * @param newName the raw name
	 */
	public void setName(String newName) {
		String name = newName.trim();

		// The translation sees the trimmed raw name, before bad characters become underscores.
		if (owner!=null) name = owner.translateName(name);
		name = BacteriaGenome.replaceBadCharsInTaxonLabel(name);

		parseName(name);
	}

	public int getChromosomeCount() {
		return length.length;
	}

	public long getMatchesCount() {
		return (length.length>1 ? matchesCount : 0);
	}

	public void setMatchesCount(long o) {
		if (length.length>1) matchesCount = o;
	}

	/**
	 * @return the taxonId
	 */
	public long getTaxonId() {
		return taxonId;
	}
	/**
	 * @param taxonId the taxonId to set
	 */
	public void setTaxonId(long taxonId) {
		this.taxonId = taxonId;
	}

	/**
	 * gets the chromosome index of the given genebankId.
	 * @param genebankId the genebank id of the chromosome
	 * @return the zero-based index of the chromosome, or -1 if not found.
	 */
	public int indexOfChromosome(String genebankId) {
		for (int x=0; x<genebankid.length; x++) {
			if (genebankid[x].equals(genebankId)) return x;
		}
		return -1;
	}

	/**
	 * translates an address on a chromosome split query to an position in the big concatenated
	 * string contig.
	 * @param offset the offset in the chromosome.
	 * @param chromosome the chromosome index.
	 * @return the offset in the concatenated string contig.
	 */
	public long translateAddressConcatenatedChromosomes(long offset, int chromosome) {
		// Adds the lengths of all earlier chromosomes. With lengths {1000, 500, 200}, offset 10 on
		// chromosome 2 gives 10+1000+500 = 1510.
		for (int n = 0; n < chromosome; n++) {
			offset += this.length[n];
		}
		return offset;
	}

	/**
	 * Merges an object of the type BacteriaGenome into this object, so
	 * that multichromosome genomes can be read from seperate files with BlastHSP
	 * @param o the genome whose chromosomes are appended to this one.
	 */
	public void merge(BacteriaGenome o) {
		// Chromosome ids and lengths of o are appended after this genome's, keeping the order.
		// Names, strains and taxon id of o are not taken over.
		String[] a = new String[this.genebankid.length + o.genebankid.length];

		for (int x=0; x<this.genebankid.length; x++) a[x] = this.genebankid[x];
		for (int x=0; x<o.genebankid.length; x++) a[x+this.genebankid.length] = o.genebankid[x];

		this.genebankid = a;


		long[] b = new long[this.length.length + o.length.length];

		for (int x=0; x<this.length.length; x++) b[x] = this.length[x];
		for (int x=0; x<o.length.length; x++) b[x+this.length.length] = o.length[x];

		this.length = b;
	}

	public String toString() {
		StringBuilder res = new StringBuilder();

		if (genus!=null) res.append(genus);
		// Without a genus, the first genebank id is the whole text.
		if (res.length() == 0) return genebankid[0];
		// For a two-field name like "Genus_X", species and id are both "X", so it is printed only
		// once.
		if (species!=null && !species.equals(genebankid[0])) {
			res.append(' ');
			res.append(species);
		}
		if (strains!=null && strains.length>0) {
			res.append(' ');
			res.append(getStrain());
		}

		return res.toString();
	}

	public boolean equals(Object o) {
		if (!(o instanceof BacteriaGenome)) return false;

		BacteriaGenome b = (BacteriaGenome) o;

		// Only genus, species and strains are compared, not ids or lengths. This lets indexOfEqual
		// aggregate chromosome files of one taxon.
		boolean res = genus.equals(b.genus) && species.equals(b.species) && this.strains.length == b.strains.length;

		if (res==false) return false; // shortcut if name doesnt match

		for (int x=0; x<this.strains.length; x++) {
			res &= this.strains[x].equals(b.strains[x]);
		}

		return res;
	}

	private void parseName(String name) {
		String[] artnamestr;

		// Runs of underscores separate fields. "Genus_species_str._A1_NC_0001" gives genus
		// "Genus", species "species", strains ["A1"], id "NC_0001" and origTitle
		// "Genus_species_str._A1".
		artnamestr = name.split("_+");
		int idx = 0;

		genus = artnamestr[idx++];
		species = "";
		origTitle = genus;

		// The last field is always the id. With more than two fields, the second-to-last field
		// ("NC" or a taxon id) is also kept out of the strains.
		int lastStrain = artnamestr.length-1;

		genebankid[0] = artnamestr[artnamestr.length-1];

		if (artnamestr.length>2) {
			// re-attach an "NC" prefix that the split separated from the id
			if (artnamestr[artnamestr.length-2].equals("NC")) {
				genebankid[0] ="NC_"+genebankid[0];
			}
			lastStrain--;
		}

		if (artnamestr.length>1) { // sonst kein species/strain vorhanden
			// sp. check...
			if (artnamestr[idx].equals("sp.")) idx++;

			if (idx<artnamestr.length) species = artnamestr[idx++];

			ArrayList<String> sl = new ArrayList<String>();

			for (int x=idx; x<lastStrain; x++) {
				if (artnamestr[x].equals("str.") ||
						artnamestr[x].equals("strain") ||
						artnamestr[x].equals("")) {
				} else {
					sl.add(artnamestr[x]);
				}
			}

			strains = sl.toArray(new String[sl.size()]);

			// origTitle is the name before the id and its leading underscores.
			origTitle = name.split("_*"+genebankid[0])[0];
		}

		// optionales feld mit taxonID, falls bekannt
		if (owner != null && owner.getInputType().endsWith("TA")) {
			try {
				taxonId = Long.parseLong(artnamestr[artnamestr.length-2]);
			} catch (NumberFormatException e) {
				throw new NumberFormatException("supplied taxonId is invalid: " + artnamestr[artnamestr.length-2]);
			}
		}
	}

	/**
	 * Reads a file containing the length of the genome.
	 * @param f the file to process.
	 * @throws Exception
	 */
	private void readLength(File f)
	throws Exception
	{
		String s;
		BufferedReader br = new BufferedReader(new FileReader(f));

		s = br.readLine();
		
		try {
			// The name is the text after the word DATA on the first line. Without DATA the program
			// exits.
			setName(s.split("\\bDATA\\b")[1]);
		} catch (ArrayIndexOutOfBoundsException ex) {
			System.err.println("Length-File " + f + " parse error.");
			ex.printStackTrace();
			System.exit(1);
		}

		s = br.readLine();
		// The second line holds the length between '=' and ':'. For example, "len = 5000 : x"
		// gives 5000.
		length[0] = Long.parseLong(s.substring(s.indexOf('=')+1, s.indexOf(':')).trim());

		br.close();
	}

	/**
	 * replaces space, comma, colon, semicolon, parenthesis, apostrophes, quotes, and brackets with underscores.
	 * @param label the label to clean.
	 * @return the trimmed label with the bad characters replaced.
	 */
	public final static String replaceBadCharsInTaxonLabel(String label) {
		label = label.trim();
		// Each character becomes its own underscore: "A (B)" becomes "A__B_". parseName later
		// merges such runs.
		return label.replaceAll("[ ,():;\'\"\\[\\]]","_");
	}
}

package auch.blasthsp;

import auch.misc.Fasta;
import auch.misc.TaxDataSet;
import auch.misc.TaxonNotFoundException;
import auch.text.ReplaceTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Vector;

public class GenomeList implements Iterable<BacteriaGenome> {

  /**
   * The order here defines the indices used as rows of BacteriaGenome's per-pair match lengths.
   */
  private Vector<BacteriaGenome> genomes;
  private boolean relaxedGenebankIdMatching = true;
  /**
   * BacteriaGenome reads a taxon id from names only when this type ends with "TA".
   */
  private String inputType = "GEIA";
  public static final int iftFileNamesCGVIZ = 0, iftFastaConcatenated = 1, iftTextfile = 2, iftTextfileNoAccession = 3;

  public ReplaceTable nameTranslation = null;

  public GenomeList() {
    genomes = new Vector<BacteriaGenome>();
  }

  public GenomeList(File f) throws Exception {
    this(f, iftFileNamesCGVIZ, null);
  }

  public GenomeList(File f, ReplaceTable nameTrans) throws Exception {
    this(f, iftFileNamesCGVIZ, nameTrans);
  }

  public GenomeList(File f, int inputFileType, ReplaceTable nameTrans) throws Exception {
    this(f, inputFileType, nameTrans, true);
  }

  public GenomeList(File f, int inputFileType, ReplaceTable nameTrans, boolean aggregateIfEqualTaxa) throws Exception {
    this(f, inputFileType, nameTrans, aggregateIfEqualTaxa, null);
  }

  /**
   * Input type and name translation are set before reading, because setName consults both while
   * genomes are created.
   */
  public GenomeList(File f, int inputFileType, ReplaceTable nameTrans, boolean aggregateIfEqualTaxa, String myInputType) throws Exception {
    this();

    if (myInputType != null) {
      this.inputType = myInputType;
    }

    this.nameTranslation = nameTrans;

    switch (inputFileType) {
    case iftFileNamesCGVIZ:
      BufferedReader br = new BufferedReader(new FileReader(f));
      String s;

      // Each line is the path of a length file. When aggregating, a genome equal by name to an
      // earlier one is merged in as an extra chromosome.
      while ((s = br.readLine()) != null) {
        BacteriaGenome bg = new BacteriaGenome(new File(s), this);
        int idx = indexOfEqual(bg);

        if (idx >= 0 && aggregateIfEqualTaxa) {
          get(idx).merge(bg);
        } else {
          add(bg);
        }
      }

      br.close();
      break;
    case iftFastaConcatenated:
      FileReader fr = null;

      fr = new FileReader(f);

      BufferedReader fbr = new BufferedReader(fr);
      StringBuffer sb = new StringBuffer();
      String fa;

      // Reading stops at the first empty sequence. The text collected in sb becomes the genome
      // name.
      while (!(fa = Fasta.getNextSequence(fbr, sb)).equals("")) {
        long l = Fasta.computeSequenceLength(new StringReader(fa));

        add(new BacteriaGenome(l, sb.toString(), this));
      }
      fbr.close();

      break;

    case iftTextfile:
    case iftTextfileNoAccession:
      BufferedReader tbr = new BufferedReader(new FileReader(f));
      String is;
      int myCtr = 0;
      while ((is = tbr.readLine()) != null) {
        is = is.trim();
        if (!is.equals("")) { // ignore empty lines.
          myCtr++;
          // The counter (non-empty lines only, from 1) becomes the last field, so parseName takes
          // it as the genebank id.
          if (inputFileType == iftTextfileNoAccession) is += " " + Integer.toString(myCtr);
          BacteriaGenome bg = new BacteriaGenome(this);
          bg.setName(is);
          add(bg);
        }
      }
      tbr.close();
      break;
    default:
      // An unknown type raises an Error, not an Exception.
      throw new Error("inputFileType unknown");
    }
  }

  public GenomeList(File f, TaxDataSet tdSet, boolean allowInvalidTaxonIds, boolean idAfterName)
      throws IOException, TaxonNotFoundException {
    this();

    BufferedReader tbr = new BufferedReader(new FileReader(f));
    String is;

    while ((is = tbr.readLine()) != null) {
      is = is.trim().replace(' ', '_');

      if (is.equals("")) continue; // skip empty lines

      String taxonName = "";
      long taxonId;

      if (idAfterName) { //names_of_taxa
        String[] arr = is.split("_+");
        // The last field must be numeric, or NumberFormatException is thrown.
        taxonId = Long.parseLong(arr[arr.length - 1]);

        // The name is the text before the id, minus the separating underscore. "Genus_species_562"
        // gives "Genus_species".
        if (arr.length > 1) taxonName = is.substring(0, is.lastIndexOf(arr[arr.length - 1]) - 1);
      } else { //simple taxon ids
        taxonId = Long.parseLong(is);
      }

      TaxDataSet.TaxData td = tdSet.getTaxData(taxonId);

      if (td == null) {
        // Unknown ids are skipped when allowed and rejected otherwise.
        if (allowInvalidTaxonIds) continue;
        throw new TaxonNotFoundException(String.format("taxon id %s not found", is));
      }

      if (taxonName.equals("")) taxonName = td.name;

      BacteriaGenome bg = new BacteriaGenome(this);
      // Rebuilt as name_id so parseName takes the taxon id as the genebank id.
      bg.setName(String.format("%s_%s", taxonName, Long.toString(taxonId)));
      bg.setTaxonId(taxonId);

      add(bg);
    }
    tbr.close();
  }

  /**
   * Returns the number of genomes loaded into the genome store.
   * @return the number of genomes.
   */
  public int size() {
    return genomes.size();
  }

  /**
   * gets the number of total chromosomes in all loaded genomes.
   * @return number of chromosomes.
   */
  public int getChromosomeCount() {
    int res = 0;

    for (int n = 0; n < size(); n++) {
      res += get(n).getChromosomeCount();
    }

    return res;
  }

  /**
   * Gets the genome at the given index.
   * @param n index of the genome (starting with 0).
   * @return the genome.
   */
  public BacteriaGenome get(int n) {
    return genomes.get(n);
  }

  public void add(BacteriaGenome genome) {
    genomes.add(genome);
  }

  public void clear() {
    genomes.clear();
  }

  /**
   * searches the genome list for a string matching the genome name, or -1 if not found.
   * @param name the name to search for.
   * @return the index of the genome matching the name, or -1.
   */
  public int indexOf(String name) {
    String matchName = "";

    // The title plus ids forms a regex. With origTitle "Genus_sp" and ids {"A","B"}, the pattern
    // is ".*Genus_sp_(A|B).*". A single id "A" gives ".*Genus_sp_A.*". The first genome that
    // matches wins.
    for (int x = 0; x < size(); x++) {
      BacteriaGenome g = get(x);
      matchName = g.getOrigTitle();
      String[] ids = g.getGenebankid();

      if (ids.length > 1) {
        matchName += "_(";

        for (int i = 0; i < ids.length; i++) {
          matchName += ids[i] + "|";
        }
        // This drops the trailing "|" before closing the group.
        matchName = matchName.substring(0, matchName.length() - 1) + ")";
      } else if (!ids[0].equals("")) {
        matchName += "_" + ids[0];
      }

      if (name.matches(".*" + matchName + ".*")) {
        return x;
      }
    }

    return -1;
  }

  public int indexOf(BacteriaGenome bg) {
    // Vector.indexOf uses BacteriaGenome.equals, so this matches by name, not identity.
    return genomes.indexOf(bg);
  }

  /**
   * searches the genebank id throughout the genome list, and returns the index of the genome this id belongs to.
   * 
   * @param genebankId the genebank identifier including version number.
   * @param relaxedSearch If true, a genome id only has to be contained in genebankId,
   * 			otherwise it has to be equal to it.
   * @return the index of the genome containing the correct chromosome, or -1 if not found.
   */
  public int indexOfGenebankId(String genebankId, boolean relaxedSearch) {
    for (int x = 0; x < size(); x++) {
      String[] ids = get(x).getGenebankid();
      for (int y = 0; y < ids.length; y++) {
        if (relaxedSearch) {
          // In relaxed mode the stored id only has to occur inside the given one, so "NC_1"
          // matches "NC_1.2". The first genome found wins.
          if (genebankId.indexOf(ids[y]) > -1) return x;
        } else {
          if (ids[y].equals(genebankId)) return x;
        }
      }
    }

    return -1;
  }
  
  public int indexOfGenebankId(String genebankId) {
    return indexOfGenebankId(genebankId, relaxedGenebankIdMatching);
  }

  /**
   * searches the genome list for a genome matching the param, or -1 if not found.
   * 
   * @param genome genome to search for.
   * @return the index of the genome, or -1.
   */
  public int indexOfEqual(BacteriaGenome genome) {
    for (int x = 0; x < size(); x++) {
      BacteriaGenome g = get(x);

      if (g.equals(genome)) return x;
    }
    return -1;
  }

  public int indexOfHashedGbId(int gbIdHashCode) {
    for (int x = 0; x < size(); x++) {
      String[] ids = get(x).getGenebankid();
      for (int y = 0; y < ids.length; y++) {
        // Different ids can share a hash code; the first genome with a matching hash is returned.
        if (ids[y].hashCode() == gbIdHashCode) return x;
      }
    }

    return -1;
  }

  /**
   * Translates a string containing the original taxon name to its species name. If no
   * nameTranslation list is provided, rawName will be returned.
   * @param rawName the name to translate.
   * @return the translated name.
   */
  public String translateName(String rawName) {
    String result = rawName;
    if (nameTranslation != null) result = nameTranslation.replaceAll(result);

    return result;
  }

  public void setRelaxedGenebankIdMatching(boolean relaxedGenebankIdMatching) {
    this.relaxedGenebankIdMatching = relaxedGenebankIdMatching;
  }

  public String getInputType() {
    return inputType;
  }

  public String toString() {
    StringWriter sw = new StringWriter();

    for (int x = 0; x < size(); x++) {
      sw.write(get(x).toString());
      sw.write("\n");
    }

    return sw.toString();
  }

  /* (non-Javadoc)
   * @see java.lang.Iterable#iterator()
   */
  @Override
  public Iterator<BacteriaGenome> iterator() {
    return genomes.iterator();
  }
}

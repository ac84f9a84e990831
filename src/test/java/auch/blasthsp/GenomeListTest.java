/*
 * Checks that GenomeList builds one BacteriaGenome per entry from each input kind it accepts:
 * plain text lists (optionally passed through a ReplaceTable first), lists without accessions,
 * concatenated FASTA, taxon id lists resolved through a TaxDataSet, and lists of per-chromosome
 * length files. Each test writes its inputs into its own JUnit temporary directory through file(),
 * so no test depends on another. The assertions also pin down how lookups by name, accession and
 * hashed accession treat prefixes and version suffixes.
 */
package auch.blasthsp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import auch.misc.TaxDataSet;
import auch.misc.Taxdump;
import auch.text.ReplaceTable;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenomeListTest {

	/**
	 * Writes text to a file called name in dir and returns it as a File, the form the GenomeList
	 * and ReplaceTable constructors take.
	 */
	private static File file(Path dir, String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text).toFile();
	}

	@Test
	void namesGoThroughTheReplaceTableBeforeParsing(@TempDir Path dir) throws Exception {
		// Two rules: the first has a tab and turns a leading "E. " into "Escherichia ", the second
		// has none and so deletes "str. ". The line becomes "Escherichia coli K-12 NC_000913"
		// before GenomeList splits it into genus, species, strain and accession.
		ReplaceTable table = new ReplaceTable(file(dir, "rt.txt", "^E\\. \tEscherichia \nstr\\. \n"));
		GenomeList list = new GenomeList(file(dir, "l.txt", "E. coli str. K-12 NC_000913\n"), GenomeList.iftTextfile, table);

		BacteriaGenome g = list.get(0);
		assertEquals("Escherichia", g.getGenus());
		assertEquals("coli", g.getSpecies());
		assertArrayEquals(new String[] { "K-12" }, g.getStrains());
		assertArrayEquals(new String[] { "NC_000913" }, g.getGenebankid());
	}

	@Test
	void textListsWithAndWithoutAccessionAndLookUps(@TempDir Path dir) throws Exception {
		// The blank line yields no genome, and in "Genus sp. X1 NC_2" the token "sp." is passed
		// over, so X1 is taken as the species.
		GenomeList list = new GenomeList(file(dir, "l.txt", "Genus species strain NC_000913\n\nGenus sp. X1 NC_2\n"),
				GenomeList.iftTextfile, null);
		assertEquals(2, list.size());
		assertEquals("species", list.get(0).getSpecies());
		assertEquals("X1", list.get(1).getSpecies());
		// The lookup is expected to ignore the lcl| prefix and the ".2" version suffix; a
		// different strain token still finds nothing.
		assertEquals(0, list.indexOf("lcl|Genus_species_strain_NC_000913.2"));
		assertEquals(-1, list.indexOf("Genus_species_other_NC_000913"));
		// With the flag true NC_2.1 finds entry 1, with it false nothing, while the bare NC_000913
		// matches even with false.
		assertEquals(1, list.indexOfGenebankId("NC_2.1", true));
		assertEquals(-1, list.indexOfGenebankId("NC_2.1", false));
		assertEquals(0, list.indexOfGenebankId("NC_000913", false));
		assertEquals(1, list.indexOfHashedGbId("NC_2".hashCode()));

		// Without accession columns each genome gets a number as its id; the second genome here
		// gets "2".
		GenomeList numbered = new GenomeList(file(dir, "n.txt", "Genus species\n\nOther one\n"),
				GenomeList.iftTextfileNoAccession, null);
		assertArrayEquals(new String[] { "2" }, numbered.get(1).getGenebankid());
		assertEquals("one", numbered.get(1).getSpecies());
	}

	@Test
	void concatenatedFastaGivesOneGenomePerSequence(@TempDir Path dir) throws Exception {
		// Each '>' record becomes one genome whose toString is the header without '>' and whose
		// length counts residues over all its lines: 4 + 2 = 6, and 3.
		GenomeList list = new GenomeList(file(dir, "g.fa", ">seq1 first\nACGT\nAC\n>seq2\nGGG\n"), GenomeList.iftFastaConcatenated, null);

		assertEquals(2, list.size());
		assertEquals("seq1 first", list.get(0).toString());
		assertEquals(6, list.get(0).getLength());
		assertEquals(3, list.get(1).getLength());
	}

	@Test
	void taxonIdListTakesNamesFromTheTaxonomy(@TempDir Path dir) throws Exception {
		TaxDataSet tax = new TaxDataSet(Taxdump.taxData(dir).toFile());
		GenomeList list = new GenomeList(file(dir, "ids.txt", "562\n83333\n"), tax, false, false);

		assertEquals(2, list.size());
		assertEquals(562, list.get(0).getTaxonId());
		assertEquals(83333, list.get(1).getTaxonId());
		// For 83333, the K-12 strain, toString gives the species name rather than the strain's own
		// name.
		assertEquals("Escherichia coli", list.get(1).toString());
	}

	@Test
	void chromosomesOfOneGenomeAreMerged(@TempDir Path dir) throws Exception {
		File c1 = file(dir, "c1.len", "LOCUS DATA Genus_species_strain_NC_1\nlength = 1000 : bp\n");
		File c2 = file(dir, "c2.len", "LOCUS DATA Genus_species_strain_NC_2\nlength = 500 : bp\n");
		File o = file(dir, "o.len", "LOCUS DATA Other_species_NC_3\nlength = 200 : bp\n");
		// Each list line is the path of a length file; the two files whose names share
		// Genus_species_strain form one genome, the third its own.
		GenomeList list = new GenomeList(file(dir, "fl.txt", c1 + "\n" + c2 + "\n" + o + "\n"));

		assertEquals(2, list.size());
		assertEquals(3, list.getChromosomeCount());
		BacteriaGenome g = list.get(0), other = list.get(1);
		assertArrayEquals(new String[] { "NC_1", "NC_2" }, g.getGenebankid());
		assertEquals(1500, g.getLength());
		assertEquals(1, g.indexOfChromosome("NC_2"));
		// Position 10 of chromosome 1 lies after the 1000 bp of chromosome 0, giving 1010.
		assertEquals(1010, g.translateAddressConcatenatedChromosomes(10, 1));
		assertEquals(0, list.indexOf("lcl|Genus_species_strain_NC_2.1"));
		File single = file(dir, "s.len", "LOCUS DATA Single\nlength = 10 : bp\n");
		// Listing the same file twice still yields a single genome.
		assertEquals(1, new GenomeList(file(dir, "s.txt", single + "\n" + single + "\n")).size());

		g.setMatchesCount(7);
		other.setMatchesCount(7);
		// After this call g still reports 7 matches while other reports 0, and 40 is read back for
		// the pair (g, other).
		g.setMatchesLength(g, other, 40);
		assertEquals(7, g.getMatchesCount());
		assertEquals(0, other.getMatchesCount());
		assertEquals(40, g.getMatchesLength(g, other));
	}
}

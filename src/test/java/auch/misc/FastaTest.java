/*
 * Exercises the static Fasta helpers on small inputs: range and whole-sequence extraction by id,
 * comments, sequential reading, length and type checks, and string utilities. Positions are
 * 1-based and count residues across line breaks.
 */
package auch.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FastaTest {
	private static final String FASTA = ">s1 first seq\nACGTACGTAC\nGGGGCCCCTT\n>gi|5|ref|NC_000913.3| second\nMKV\n";

	@Test
	void extractsRangesWithinAndAcrossLines(@TempDir Path dir) throws Exception {
		String f = Files.writeString(dir.resolve("f.fa"), FASTA).toString();

		// s1 reads ACGTACGTAC then GGGGCCCCTT, so 3..5 is GTA and 13..15 GGC; 5..3 yields TAC, the
		// reverse complement of GTA; 8..13 spans the line break.
		assertEquals("GTA", Fasta.extractSequence(f, "s1", 3, 5));
		assertEquals("GGC", Fasta.extractSequence(f, "s1", 13, 15));
		assertEquals("TAC", Fasta.extractSequence(f, "s1", 5, 3));
		assertEquals("TACGGG", Fasta.extractSequence(f, "s1", 8, 13));
		assertEquals("CGGG", Fasta.extractSequence(f, "s1", 10, 13));
		assertNull(Fasta.extractSequence(f, "nothing", 1, 2));
	}

	@Test
	void blankLinesAreNoHeaders(@TempDir Path dir) throws Exception {
		// Blank lines do not start a record, and whole-sequence extraction returns them along with
		// the sequence.
		String f = Files.writeString(dir.resolve("b.fa"), ">a\nAC\n\n>b x\nGG\n\n").toString();

		assertEquals("GG", Fasta.extractSequence(f, "b", 1, 2));
		assertEquals("x", Fasta.extractSequenceComment(f, "b", null));
		assertEquals("GG\n\n", Fasta.extractSequence(f, "b", (StringBuffer) null));
		assertEquals(Arrays.asList("a", "b"), Fasta.getAllSequenceIds(new java.io.File(f)));
	}

	@Test
	void extractsWholeSequencesAndComments(@TempDir Path dir) throws Exception {
		String f = Files.writeString(dir.resolve("f.fa"), FASTA).toString();
		StringBuffer comment = new StringBuffer();

		// The id NC_000913.3 finds the gi|...|ref|...| header, and the comment buffer receives the
		// whole header without '>'.
		assertEquals("MKV\n", Fasta.extractSequence(f, "NC_000913.3", comment));
		assertEquals("gi|5|ref|NC_000913.3| second", comment.toString());
		assertNull(Fasta.extractSequence(f, "nothing", comment));
		assertEquals("first seq", Fasta.extractSequenceComment(f, "s1", null));
		assertEquals(Arrays.asList("s1", "gi|5|ref|NC_000913.3|"), Fasta.getAllSequenceIds(new java.io.File(f)));
	}

	@Test
	void readsSequenceAfterSequence() throws Exception {
		BufferedReader in = new BufferedReader(new StringReader(FASTA));
		StringBuffer comment = new StringBuffer();

		// Sequence lines come back with their newlines and the comment becomes the full header; at
		// end of input the result is the empty string, not null.
		assertEquals("ACGTACGTAC\nGGGGCCCCTT\n", Fasta.getNextSequence(in, comment));
		assertEquals("s1 first seq", comment.toString());
		assertEquals("MKV\n", Fasta.getNextSequence(in, comment));
		assertEquals("", Fasta.getNextSequence(in, comment));
		// 10 + 10 + 3 residues; N and '-' are the two unspecified positions.
		assertEquals(23, Fasta.computeSequenceLength(new StringReader(FASTA)));
		assertEquals(2, Fasta.getUnspecifiedNucleotidesCount(new StringReader(">x\nACNT\nG-\n")));
	}

	@Test
	void sequenceTypeLooksAtTheFirstSequenceLine(@TempDir Path dir) throws Exception {
		// Only the first sequence line decides: lower case and RYK still count as nucleotide
		// although the next line is MKV.
		assertEquals(Fasta.SequenceType.Nucleotide, Fasta.determineSequenceType(Files.writeString(dir.resolve("n.fa"), ">n\nacgtnRYK\nMKV\n").toFile()));
		assertEquals(Fasta.SequenceType.Protein, Fasta.determineSequenceType(Files.writeString(dir.resolve("p.fa"), ">p\nMKVL\n").toFile()));
	}

	@Test
	void reverseComplementFormatAndIds() {
		// acgN is reversed to Ngca and complemented to NCGT, in upper case.
		assertEquals("NCGT", Fasta.reverseSequence("acgN"));
		// Existing line breaks are dropped and the 62 residues rewrapped at 60 per line.
		assertEquals(">t\n" + "A".repeat(60) + "\nAC\n", Fasta.formatSequence("t", "A".repeat(30) + "\n" + "A".repeat(30) + "AC"));
		assertEquals("ACGT", Fasta.unformatSequence(" AC\nGT \n"));
		// The field after ref| is returned, with its version unless the flag is false; a header
		// without ref gives null, one without the gi prefix throws.
		assertEquals("NC_000913.3", Fasta.extractRefId("gi|5|ref|NC_000913.3|"));
		assertEquals("NC_000913", Fasta.extractRefId("gi|5|ref|NC_000913.3|", false));
		assertNull(Fasta.extractRefId("gi|5|emb|X1|"));
		assertThrows(IllegalArgumentException.class, () -> Fasta.extractRefId("ref|NC_1"));
		assertEquals("gi|5|", Fasta.getAccessionFromComment(">gi|5| desc"));
	}
}

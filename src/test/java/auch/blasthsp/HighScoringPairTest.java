/*
 * Checks HighScoringPair: parsing two whitespace-split line layouts, interval, strand and frame
 * comparisons, effective lengths from BlastStatisticsData, e-value filtering and cloning. Most
 * hits come from tabular(), which splits on single spaces and passes true to select the tabular
 * layout.
 */
package auch.blasthsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class HighScoringPairTest {

	private static HighScoringPair tabular(String line) {
		return new HighScoringPair("db", "query", line.split(" "), true);
	}

	@Test
	void parsesTabularAndDefaultLines() {
		// Tabular fields in order: query, subject, percent identity, length, mismatches, gap
		// openings, query start and end, subject start and end, e-value, bit score.
		HighScoringPair t = tabular("q1 s1 90.5 100 5 1 1 100 201 300 1e-20 180.5");
		assertEquals("s1", t.subjectId);
		assertEquals(90.5f, t.percentIdentity);
		assertEquals(300, t.subjectEnd);
		assertEquals(1e-20, t.eValue);
		assertEquals(180.5f, t.bitScore);

		// With false the fields follow another order: query and subject lengths come third and
		// fourth, and percent identity, score and e-value are taken from later columns.
		HighScoringPair d = new HighScoringPair("db", "query",
				"q1 s1 500 1000 1 100 201 300 100 4 0 0 90 180.5 200 1e-20".split(" "), false);
		assertEquals("s1", d.subjectId);
		assertEquals(500, d.queryLength);
		assertEquals(1000, d.subjectLength);
		assertEquals(6, d.mismatches);
		assertEquals(90f, d.percentIdentity);
		assertEquals(200f, d.score);
		assertEquals(1e-20, d.eValue);
	}

	@Test
	void overlapDirectionOrderAndFrame() {
		// Query intervals: a 1–100, inside 50–60, apart 150–250; apart's subject runs from 600
		// down to 500, so its direction is -1 and its query lies after a's.
		HighScoringPair a = tabular("q s 90 100 0 0 1 100 201 300 1e-5 50");
		HighScoringPair inside = tabular("q s 90 10 0 0 50 60 1000 1010 1e-5 50");
		HighScoringPair apart = tabular("q s 90 100 0 0 150 250 600 500 1e-5 50");

		assertTrue(a.overlaps(inside));
		assertFalse(a.overlaps(apart));
		assertTrue(a.hasSameDirection(inside));
		assertFalse(a.hasSameDirection(apart));
		assertEquals(-1, apart.getSubjectDirection());
		assertTrue(a.queryIntervalLiesBefore(apart));
		assertFalse(apart.queryIntervalLiesBefore(a));

		a.blastType = inside.blastType = HighScoringPair.BlastType.NvsP;
		// With type NvsP, query starts 1 and 50 give different frames, while 1 and 4, three apart,
		// give the same.
		assertFalse(a.isSameFrame(inside));
		inside.queryStart = 4;
		assertTrue(a.isSameFrame(inside));
		assertThrows(IllegalArgumentException.class, () -> a.isSameFrame(apart));
	}

	@Test
	void effectiveLengthsSubtractExpectedHspLength() {
		HighScoringPair h = tabular("q s 90 100 0 0 1 100 201 300 1e-5 50");
		// Without statistics no effective length can be derived, so the call throws.
		assertThrows(IllegalArgumentException.class, h::getEffectiveQueryLength);

		h.statistics = new BlastStatisticsData();
		h.statistics.kappa = 0.041f;
		h.statistics.expectedHSPlength = 30;
		h.statistics.dbLength = 1000000;
		h.statistics.numberOfSequences = 1000;
		h.queryLength = 100;
		h.subjectLength = 40;
		// Query 100 minus expected HSP length 30 gives 70; database 1000000 minus 1000 sequences
		// times 30 gives 970000.
		assertEquals(70, h.getEffectiveQueryLength());
		assertEquals(24, h.getEffecticeSubjectLength());
		assertEquals(970000, h.getEffectiveDatabaseLength());

		h.blastType = HighScoringPair.BlastType.NvsP;
		h.queryLength = 301;
		// With type NvsP a query length of 301 yields the same 70, and PvsN is rejected as
		// unsupported.
		assertEquals(70, h.getEffectiveQueryLength());
		h.blastType = HighScoringPair.BlastType.PvsN;
		assertThrows(UnsupportedOperationException.class, h::getEffectiveQueryLength);
	}

	@Test
	void filterKeepsHitsUpToMaxEvalueInOrder() {
		HighScoringPair low = tabular("q1 s 90 100 0 0 1 100 201 300 1e-10 50");
		HighScoringPair edge = tabular("q2 s 90 100 0 0 1 100 201 300 1e-5 50");
		HighScoringPair high = tabular("q3 s 90 100 0 0 1 100 201 300 0.1 50");

		// Input order is high, low, edge; 0.1 is dropped, 1e-5 equals the maximum and is kept, and
		// survivors keep their input order.
		List<HighScoringPair> kept = HighScoringPair.filterHsps(Arrays.asList(high, low, edge).iterator(), 1e-5);
		assertEquals(Arrays.asList(low, edge), kept);
	}

	@Test
	void cloneHasItsOwnAlignmentList() {
		HighScoringPair h = tabular("q1 s1 90 100 0 0 1 100 201 300 1e-10 50");
		h.addAlignment("ACG", "ACT", "|| ");
		// The alignment added to the clone must not show up in h; toString prints query, mid and
		// hit lines with aligned labels.
		HighScoringPair c = h.clone();
		c.addAlignment("GG", "GG", "||");

		assertEquals("ACT", h.getConcatenatedSubjectSequence());
		assertEquals("ACTGG", c.getConcatenatedSubjectSequence());
		assertTrue(c.toString().contains("query: ACG\nmid:   || \nhit:   ACT\n"));
	}
}

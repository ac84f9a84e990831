/*
 * Writes hits with FileFormats.writeMeganHitsFile, reads the text back with MeganFile and checks
 * both the line layout and the fields that survive the round trip.
 */
package auch.mgp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import auch.blasthsp.HighScoringPair;
import auch.misc.FileFormats;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class MeganFileTest {

	/**
	 * Builds a hit through the no-argument constructor and public fields, with the taxon id held
	 * in data.
	 */
	private static HighScoringPair hit(String queryId, long taxId, long length, float bitScore, double eValue) {
		HighScoringPair h = new HighScoringPair();
		h.queryId = queryId;
		h.data = taxId;
		h.queryLength = length;
		h.bitScore = bitScore;
		h.eValue = eValue;
		return h;
	}

	@Test
	void hitsWrittenAreReadBack() throws Exception {
		StringWriter out = new StringWriter();
		// Hits are written in iterator order; r9, listed as a query but without a hit, follows as
		// a bare line. The bit score is printed with two decimals and the e-value as 2.00E-02.
		FileFormats.writeMeganHitsFile(out, "creator", "query.fa",
				Arrays.asList(hit("r1", 562, 100, 50.5f, 1.5e-10), hit("r2", 11, 200, 99f, 0.02)).iterator(),
				Arrays.asList("r2", "r9", "r1"));
		String text = out.toString();
		assertEquals("r2 11 200 99.00 2.00E-02\nr9\n", text.substring(text.indexOf("r2 ")));

		MeganFile megan = new MeganFile(new StringReader(text));
		List<HighScoringPair> hits = megan.read();
		assertEquals(2, hits.size());
		// Only the two lines with a taxon become hits, and size() reports the same 2.
		assertEquals(2, megan.size());
		HighScoringPair first = hits.get(0);
		assertEquals("r1", first.queryId);
		assertEquals(562L, first.data);
		assertEquals(100, first.queryLength);
		assertEquals(50.5f, first.bitScore);
		assertEquals(1.5e-10, first.eValue);
		assertEquals("r2", hits.get(1).queryId);
		assertEquals(11L, hits.get(1).data);
	}
}

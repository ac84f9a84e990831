/*
 * Runs CreateTaxDataFromTaxdump on the small dump from Taxdump, once from loose .dmp files and
 * once from a zip with a division filter, and reads each result back as a TaxDataSet.
 */
package auch.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreateTaxDataFromTaxdumpTest {

	@Test
	void writesOneRecordPerNameFromDmpFiles(@TempDir Path dir) throws Exception {
		Path out = Taxdump.taxData(dir);

		// One tab-separated record per names.dmp line, synonym included: taxon id, name, parent
		// id, then three numeric columns, the first of which holds 98 for genus rows, 100 for
		// species and -1 for no rank.
		assertEquals("1\troot\t1\t-1\t0\t0\n"
				+ "2\tEscherichia\t1\t98\t0\t0\n"
				+ "562\tEscherichia coli\t2\t100\t0\t0\n"
				+ "562\tBacillus coli\t2\t100\t-1\t-1\n"
				+ "563\tEscherichia fergusonii\t2\t100\t0\t-1\n"
				+ "83333\tEscherichia coli K-12\t562\t-1\t0\t-1\n"
				+ "10\tPhagus\t1\t98\t0\t0\n"
				+ "11\tPhagus lambda\t10\t100\t0\t-1\n", Files.readString(out));
		TaxDataSet back = new TaxDataSet(out.toFile());
		assertEquals(8, back.size());
		assertEquals("Escherichia coli", back.getTaxData(562).name);
	}

	@Test
	void zipWithDivisionsKeepsOnlyThoseDivisions(@TempDir Path dir) throws Exception {
		Path out = dir.resolve("tax0.txt");
		// Root is division 8, the Escherichia taxa 0 and the phage taxa 3, so keeping 0 and 8
		// leaves six records and drops 10 and 11.
		CreateTaxDataFromTaxdump.main(new String[] { Taxdump.zip(dir).toString(), out.toString(), "-divisions=0,8" });

		TaxDataSet set = new TaxDataSet(out.toFile());
		assertEquals(6, set.size());
		assertNull(set.getTaxData(11));
		assertEquals(562, set.getTaxData(83333).parentTaxId);
	}
}

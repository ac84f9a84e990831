/*
 * Loads the test dump into a TaxDataSet and checks saving, leaf and rank selections, the stepwise
 * name searches and the ancestor path.
 */
package auch.misc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaxDataSetTest {

	/**
	 * With null the loaded set matches the full CreateTaxDataFromTaxdump output, both divisions
	 * included.
	 */
	private static TaxDataSet load(Path dir) throws Exception {
		return CreateTaxDataFromTaxdump.getTaxDataSetFromTaxdmpZipFile(Taxdump.zip(dir).toFile(), null);
	}

	private static long[] ids(ArrayList<TaxDataSet.TaxData> list) {
		return list.stream().mapToLong(td -> td.taxId).toArray();
	}

	@Test
	void savedSetLoadsBackWithItsLeaves(@TempDir Path dir) throws Exception {
		File f = dir.resolve("saved.txt").toFile();
		load(dir).saveToFile(f);
		TaxDataSet back = new TaxDataSet(f);

		// The saved file matches what CreateTaxDataFromTaxdump writes for the same dump.
		assertEquals(Files.readString(f.toPath()), Files.readString(Taxdump.taxData(dir)));
		// Leaves are the taxa without children; of them only 83333, the no-rank strain under 562,
		// counts as rampant.
		assertArrayEquals(new long[] { 563, 83333, 11 }, ids(back.getTrueLeavesList()));
		assertArrayEquals(new long[] { 562, 563, 11 }, ids(back.getSelection(TaxDataSet.TaxData.RANK_SPECIES, 0)));
		assertArrayEquals(new long[] { 83333 }, ids(back.getRampantLeaves()));
	}

	@Test
	void searchesRelaxStepByStepUpToTheLevel(@TempDir Path dir) throws Exception {
		TaxDataSet set = load(dir);

		assertEquals(562, set.searchExactMatch("Escherichia_coli").taxId);
		// A strain text that extends K-12 still finds the strain taxon 83333.
		assertEquals(83333, set.searchGenusSpeciesStrain("Escherichia", "coli", "K-12 substr. MG1655").taxId);
		assertEquals(83333, set.searchThoroughly("Escherichia coli K-12_NC_1", 0, null).taxId);
		assertEquals(563, set.searchThoroughly("Escherichia fergusonii ATCC_NC_1", TaxDataSet.SEARCHLEVEL_ALL, null).taxId);
		// At level 0 the unknown strain ATCC gives null, while SEARCHLEVEL_ALL falls back to the
		// species 563; for the unknown species albertii, ALL falls back to the genus 2 and
		// GENUSSPECIES gives null.
		assertNull(set.searchThoroughly("Escherichia fergusonii ATCC_NC_1", 0, null));
		assertEquals(2, set.searchThoroughly("Escherichia", "albertii", "", TaxDataSet.SEARCHLEVEL_ALL, null).taxId);
		assertNull(set.searchThoroughly("Escherichia", "albertii", "", TaxDataSet.SEARCHLEVEL_GENUSSPECIES, null));

		set.setSearchBase(TaxDataSet.SEARCH_SPECIESANDSUBSPECIES);
		// With this base the genus is not searched, so its bare name finds nothing, while
		// Escherichia.* returns 562 though 563 and 83333 match too.
		assertNull(set.searchRegExpr("Escherichia"));
		assertEquals(562, set.searchRegExpr("Escherichia.*").taxId);
	}

	@Test
	void pathFromRootListsAncestors(@TempDir Path dir) throws Exception {
		ArrayList<String> names = new ArrayList<String>();
		// The ids run from the root down and leave out 83333, while names start at 83333 itself
		// and climb to the genus, leaving out the root.
		assertArrayEquals(new long[] { 1, 2, 562 }, load(dir).getPathFromRoot(83333, names));
		assertEquals(Arrays.asList("Escherichia coli K-12", "Escherichia coli", "Escherichia"), names);
	}
}

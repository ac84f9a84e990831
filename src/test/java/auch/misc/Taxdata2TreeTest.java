/*
 * Runs Taxdata2Tree.main on the taxonomy data file or a served zip and compares the Newick written
 * to out.nwk with expected trees, covering input list kinds, leaf labels, weights, inner labels
 * and missing taxa.
 */
package auch.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Taxdata2TreeTest {
	/**
	 * Tree of the whole taxonomy: species are the leaves, so the strain K-12 under E. coli does
	 * not appear.
	 */
	private static final String ALL_TREE = "((Escherichia_coli,Escherichia_fergusonii)Escherichia,(Phagus_lambda)Phagus)root;";

	/**
	 * Every call here names dir/out.nwk as output, which is read back as text.
	 */
	private static String run(Path dir, String... args) throws Exception {
		Taxdata2Tree.main(args);
		return Files.readString(dir.resolve("out.nwk"));
	}

	@Test
	void listWithAccessionsGivesAccessionLeaves(@TempDir Path dir) throws Exception {
		Path tax = Taxdump.taxData(dir);
		Path list = Files.writeString(dir.resolve("list.txt"),
				"Escherichia coli K-12 NC_000913\nEscherichia fergusonii ATCC NC_011740\n");

		// With accessions the leaves carry them as labels and single-child inner nodes collapse,
		// leaving two leaves.
		assertEquals("(NC_011740,NC_000913);",
				run(dir, tax.toString(), "-iT", list.toString(), dir.resolve("out.nwk").toString()));
		// with weights the strain leaf lies one edge deeper, as -validate checks against the taxonomy
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// stderr is redirected so the -validate messages can be searched for "discrepancy";
		// finally restores it even when an assertion fails.
		PrintStream stderr = System.err;
		System.setErr(new PrintStream(err));
		try {
			assertEquals("(Escherichia_fergusonii_ATCC:1.0,Escherichia_coli_K-12:2.0):2.0;",
					run(dir, tax.toString(), "-iT", list.toString(), dir.resolve("out.nwk").toString(), "-long", "-weights", "-validate"));
		} finally {
			System.setErr(stderr);
		}
		assertFalse(err.toString().contains("discrepancy"), err.toString());
		// With -taxIds the full path from root 1 is kept, single-child nodes included, and 83333
		// sits below 562.
		assertEquals("(((83333)562,563)2)1;",
				run(dir, tax.toString(), "-iT", list.toString(), dir.resolve("out.nwk").toString(), "-taxIds"));
		Path names = Files.writeString(dir.resolve("names.txt"), "Escherichia coli K-12\nEscherichia fergusonii ATCC\n");
		// Names without accessions: the strain name maps to the species leaf Escherichia_coli, and
		// -innerNodeLabels names the genus and root.
		assertEquals("((Escherichia_coli,Escherichia_fergusonii)Escherichia)root;",
				run(dir, tax.toString(), "-iTna", names.toString(), dir.resolve("out.nwk").toString(), "-innerNodeLabels"));
	}

	@Test
	void taxonIdListsAndMissingTaxa(@TempDir Path dir) throws Exception {
		Path tax = Taxdump.taxData(dir);
		Path ids = Files.writeString(dir.resolve("ids.txt"), "Myname_562\nOther_11\nGone_999\n");
		String out = dir.resolve("out.nwk").toString();

		// Each line ends in a taxon id after an underscore; -longTaxIds keeps the whole line as
		// label, and the unknown 999 is skipped only with -ignoreMissingTaxa, otherwise main
		// throws TaxonNotFoundException.
		assertEquals("((Myname_562)Escherichia,(Other_11)Phagus)root;",
				run(dir, tax.toString(), "-iTnti", ids.toString(), out, "-longTaxIds", "-innerNodeLabels", "-ignoreMissingTaxa"));
		assertThrows(TaxonNotFoundException.class, () -> run(dir, tax.toString(), "-iTnti", ids.toString(), out));
	}

	@Test
	void wholeTaxonomyFromDataFile(@TempDir Path dir) throws Exception {
		Path tax = Taxdump.taxData(dir);
		assertEquals(ALL_TREE, run(dir, tax.toString(), "-iALL", dir.resolve("out.nwk").toString()));
		assertEquals("((562,563)2,(11)10)1;", run(dir, tax.toString(), "-iALL", dir.resolve("out.nwk").toString(), "-taxIds"));
	}

	@Test
	void wholeTaxonomyFromHttpUrl(@TempDir Path dir) throws Exception {
		byte[] zip = Files.readAllBytes(Taxdump.zip(dir));
		// A local HTTP server on a free port serves the zipped dump, so the first argument can be
		// a URL; the tree must equal the one built from the data file.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/taxdmp.zip", exchange -> {
			exchange.sendResponseHeaders(200, zip.length);
			exchange.getResponseBody().write(zip);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/taxdmp.zip";
			assertEquals(ALL_TREE, run(dir, url, "-iALL", dir.resolve("out.nwk").toString()));
		} finally {
			// Stopping in finally frees the port even if main or the assertion fails.
			server.stop(0);
		}
	}
}

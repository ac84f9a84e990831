package auch.misc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A small NCBI taxdump for the tests: root, the genus Escherichia with two species and the strain
 * K-12 below E. coli (division 0), and a phage genus with one species (division 3).
 */
public class Taxdump {
	public static final String NODES = "1\t|\t1\t|\tno rank\t|\t\t|\t8\t|\n"
			+ "2\t|\t1\t|\tgenus\t|\t\t|\t0\t|\n"
			+ "562\t|\t2\t|\tspecies\t|\t\t|\t0\t|\n"
			+ "563\t|\t2\t|\tspecies\t|\t\t|\t0\t|\n"
			+ "83333\t|\t562\t|\tno rank\t|\t\t|\t0\t|\n"
			+ "10\t|\t1\t|\tgenus\t|\t\t|\t3\t|\n"
			+ "11\t|\t10\t|\tspecies\t|\t\t|\t3\t|\n";
	public static final String NAMES = "1\t|\troot\t|\t\t|\tscientific name\t|\n"
			+ "2\t|\tEscherichia\t|\t\t|\tscientific name\t|\n"
			+ "562\t|\tEscherichia coli\t|\t\t|\tscientific name\t|\n"
			+ "562\t|\tBacillus coli\t|\t\t|\tsynonym\t|\n"
			+ "563\t|\tEscherichia fergusonii\t|\t\t|\tscientific name\t|\n"
			+ "83333\t|\tEscherichia coli K-12\t|\t\t|\tscientific name\t|\n"
			+ "10\t|\tPhagus\t|\t\t|\tscientific name\t|\n"
			+ "11\t|\tPhagus lambda\t|\t\t|\tscientific name\t|\n";

	/** nodes.dmp and names.dmp in dir, returned in that order. */
	public static Path[] write(Path dir) throws IOException {
		return new Path[] { Files.writeString(dir.resolve("nodes.dmp"), NODES),
				Files.writeString(dir.resolve("names.dmp"), NAMES) };
	}

	public static Path zip(Path dir) throws IOException {
		Path zip = dir.resolve("taxdmp.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("nodes.dmp"));
			out.write(NODES.getBytes());
			out.putNextEntry(new ZipEntry("names.dmp"));
			out.write(NAMES.getBytes());
		}
		return zip;
	}

	/** The taxonomy data file that CreateTaxDataFromTaxdump writes for this dump. */
	public static Path taxData(Path dir) throws IOException {
		Path[] dmp = write(dir);
		Path out = dir.resolve("tax.txt");
		CreateTaxDataFromTaxdump.main(new String[] { dmp[0].toString(), dmp[1].toString(), out.toString() });
		return out;
	}
}

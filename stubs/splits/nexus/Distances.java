/*
 * Stand-in for the outside phylogenetics library that provides the packages splits.*, which no
 * package registry serves. It holds only the members this project calls.
 */
package splits.nexus;

import java.io.IOException;
import java.io.Writer;

/**
 * A square matrix of distances between taxa, indexed from 1.
 */
public class Distances {
	private double[][] matrix;

	public Distances() {
		this(0);
	}

	public Distances(int ntax) {
		setNtax(ntax);
	}

	public int getNtax() {
		return matrix.length;
	}

	/**
	 * Sets the number of taxa; all distances become 0.
	 */
	public void setNtax(int ntax) {
		matrix = new double[ntax][ntax];
	}

	public double get(int i, int j) {
		return matrix[i - 1][j - 1];
	}

	public void set(int i, int j, double distance) {
		matrix[i - 1][j - 1] = distance;
	}

	/**
	 * Writes the DISTANCES block as a full matrix, each row led by its taxon label.
	 */
	public void write(Writer w, Taxa taxa) throws IOException {
		w.write("BEGIN DISTANCES;\nDIMENSIONS NTAX=" + matrix.length + ";\n");
		w.write("FORMAT TRIANGLE=BOTH DIAGONAL LABELS=LEFT;\nMATRIX\n");
		for (int i = 1; i <= matrix.length; i++) {
			w.write(NexusStreamParser.quote(taxa.getLabel(i)));
			for (int j = 1; j <= matrix.length; j++)
				w.write(" " + get(i, j));
			w.write("\n");
		}
		w.write(";\nEND;\n");
	}

	/**
	 * Reads the next DISTANCES block, a full matrix with labels as written by write; without
	 * dimensions it has as many taxa as taxa.
	 */
	public void read(NexusStreamParser np, Taxa taxa) throws IOException {
		np.findBlock("DISTANCES");
		setNtax(taxa.getNtax());
		for (String token = np.nextToken(); !token.equalsIgnoreCase("END"); token = np.nextToken()) {
			if (token.equalsIgnoreCase("DIMENSIONS"))
				setNtax(np.readDimensions());
			else if (token.equalsIgnoreCase("MATRIX")) {
				for (int i = 1; i <= matrix.length; i++) {
					np.nextToken(); // the row's label
					for (int j = 1; j <= matrix.length; j++)
						set(i, j, Double.parseDouble(np.nextToken()));
				}
				np.matchIgnoreCase(";");
			}
		}
		np.matchIgnoreCase(";");
	}
}

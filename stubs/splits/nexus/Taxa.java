/*
 * Stand-in for the outside phylogenetics library that provides the packages splits.*, which no
 * package registry serves. It holds only the members this project calls.
 */
package splits.nexus;

import java.io.IOException;
import java.io.Writer;

import splits.core.SplitsException;

/**
 * The taxa of a NEXUS file: their number and labels, indexed from 1.
 */
public class Taxa {
	private String[] labels = new String[0];

	public int getNtax() {
		return labels.length;
	}

	/**
	 * Sets the number of taxa; the labels are cleared.
	 */
	public void setNtax(int ntax) {
		labels = new String[ntax];
	}

	public void setLabel(int i, String label) throws SplitsException {
		if (i < 1 || i > labels.length)
			throw new SplitsException("taxon index out of range: " + i);
		labels[i - 1] = label;
	}

	public String getLabel(int i) {
		return labels[i - 1];
	}

	/**
	 * Writes the TAXA block.
	 */
	public void write(Writer w) throws IOException {
		w.write("BEGIN TAXA;\nDIMENSIONS NTAX=" + labels.length + ";\nTAXLABELS\n");
		for (String label : labels)
			w.write("\t" + NexusStreamParser.quote(label) + "\n");
		w.write(";\nEND;\n");
	}

	/**
	 * Reads the next TAXA block.
	 */
	public void read(NexusStreamParser np) throws IOException, SplitsException {
		np.findBlock("TAXA");
		for (String token = np.nextToken(); !token.equalsIgnoreCase("END"); token = np.nextToken()) {
			if (token.equalsIgnoreCase("DIMENSIONS"))
				setNtax(np.readDimensions());
			else if (token.equalsIgnoreCase("TAXLABELS"))
				for (int i = 1; !(token = np.nextToken()).equals(";"); i++)
					setLabel(i, token);
		}
		np.matchIgnoreCase(";");
	}
}

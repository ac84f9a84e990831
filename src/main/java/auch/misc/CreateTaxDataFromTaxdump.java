/*
 * Builds a TaxDataSet from the taxdump files nodes.dmp and names.dmp, read either as two separate
 * files or as entries of one zip archive, which may first be downloaded from a URL. The whole
 * names file is loaded into a table first. Each nodes line is then parsed, optionally filtered by
 * division number, and turned into one TaxData entry per name of that node. main() parses the
 * command line and saves the result to the given output file.
 */
package auch.misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.ZipFile;

public class CreateTaxDataFromTaxdump
{

	public static void main(String[] args) throws IOException
	{
		// A zip archive needs two arguments (archive and output), separate dmp files need three;
		// options follow these positional arguments.
		if (args.length < 2)
			printUsageAndExit(1);

		// parse nodes.dmp and names.dmp and the output file
		int pos = 0;
		InputStream nodesIn = null;
		InputStream namesIn = null;
		if (args[pos].endsWith(".zip"))
		{
			System.out.println("reading from zip file.");
			ZipFile zipFile = new ZipFile(new File(args[pos++]), ZipFile.OPEN_READ);
			nodesIn = zipFile.getInputStream(zipFile.getEntry("nodes.dmp"));
			namesIn = zipFile.getInputStream(zipFile.getEntry("names.dmp"));
		} else
		{
			if (args.length < 3)
				printUsageAndExit(1);
			nodesIn = new FileInputStream(args[pos++]);
			namesIn = new FileInputStream(args[pos++]);
		}
		String qudFile = args[pos++];

		// null means no division filter, so every node is kept.
		int[] onlyDivisions = null;
		for (int i = pos; i < args.length; i++)
		{

			if (args[i].startsWith("-divisions="))

			{
				// 11 is the length of '-divisions=', so '-divisions=0,3' yields the array {0, 3};
				// a non-number throws NumberFormatException.
				String[] tmp = args[i].substring(11).split(",");
				onlyDivisions = new int[tmp.length];
				for (int j = 0; j < tmp.length; j++)
					onlyDivisions[j] = Integer.parseInt(tmp[j]);
			} else
			{
				System.err.println("unknown option: " + args[i]);
				printUsageAndExit(1);
			}
		}

		System.out.println("reading names file...");
		TaxDataSet taxDataSet = generateTaxDataSet(nodesIn, onlyDivisions, new NameData(namesIn));

		System.out.println("writing file " + qudFile + "...");

		taxDataSet.saveToFile(new File(qudFile));
	}

	public static TaxDataSet getTaxDataSetFromTaxdmpZipFile(File taxdmpZipFile, int[] onlyDivisions) throws IOException
	{

		ZipFile zipFile = new ZipFile(taxdmpZipFile, ZipFile.OPEN_READ);

		InputStream nodesIn = zipFile.getInputStream(zipFile.getEntry("nodes.dmp"));

		InputStream namesIn = zipFile.getInputStream(zipFile.getEntry("names.dmp"));
		TaxDataSet result = CreateTaxDataFromTaxdump.generateTaxDataSet(nodesIn, onlyDivisions, new NameData(namesIn));
		zipFile.close();
		return result;
	}

	public static TaxDataSet getTaxDataSetFromTaxdmpZipUrl(URL taxdmpZipUrl, int[] onlyDivisions) throws IOException
	{
		// The archive is copied to a temporary file because ZipFile reads from a file;
		// deleteOnExit still removes it if parsing throws before the explicit delete below.
		File temporaryFile = File.createTempFile(CreateTaxDataFromTaxdump.class.getName(), null);
		temporaryFile.deleteOnExit();

		InputStream in = taxdmpZipUrl.openStream();
		FileOutputStream tempOut = new FileOutputStream(temporaryFile);

		byte[] buf = new byte[65535];
		int size;
		while ((size = in.read(buf)) != -1)
			tempOut.write(buf, 0, size);

		tempOut.close();
		in.close();

		TaxDataSet result = getTaxDataSetFromTaxdmpZipFile(temporaryFile, onlyDivisions);
		temporaryFile.delete();

		return result;
	}

	private static TaxDataSet generateTaxDataSet(InputStream nodesIn, int[] onlyDivisions, NameData names)
			throws IOException, NumberFormatException
	{
		TaxDataSet taxDataSet = new TaxDataSet();
		BufferedReader nodesReader = new BufferedReader(new InputStreamReader(nodesIn));
		String line;
		while ((line = nodesReader.readLine()) != null)
		{
			// Fields are split at '|' with optional surrounding spaces or tabs; column 0 is the
			// node id, 1 the parent id, 2 the rank name and 4 the division number.
			String[] tmp = line.split("[ \\t]*\\|[ \\t]*");
			long nodeId = Long.parseLong(tmp[0]);
			long parentNodeId = Long.parseLong(tmp[1]);

			String rankString = tmp[2];

			int divisionNumber = Integer.parseInt(tmp[4]);

			// filter by division number
			if (onlyDivisions != null)
			{
				boolean tmpFound = false;
				for (int j = 0; j < onlyDivisions.length; j++)
				{
					tmpFound = (onlyDivisions[j] == divisionNumber);
					if (tmpFound)
						break;
				}
				// Nodes whose division is not in the list are dropped before their names are
				// looked up.
				if (tmpFound == false)
					continue;
			}

			// A node with three names adds three TaxData entries that share id, parent and rank
			// but differ in name and name class.
			NameValue[] nvs = names.getName(nodeId);
			for (int i = 0; i < nvs.length; i++)
			{
				taxDataSet.add(new TaxDataSet.TaxData(nodeId, parentNodeId, nvs[i].name,
						TaxDataSet.TaxData.getRank(rankString), nvs[i].nameClass));
			}
		}

		nodesReader.close();
		// Called once, after all entries have been added.
		taxDataSet.updateStructures();
		return taxDataSet;
	}

	private static class NameValue
	{
		String name;
		int nameClass;
		NameValue next = null;

		public NameValue(String name, int nameClass)
		{
			super();
			this.name = name;
			this.nameClass = nameClass;
		}
	}

	/**
	 * Maps each tax id to the head of a singly linked chain of its names, kept in the order they
	 * appear in names.dmp.
	 */
	private static class NameData
	{
		private Hashtable<Long, NameValue> ht;

		public NameData(InputStream in) throws IOException
		{
			ht = new Hashtable<Long, NameValue>();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = reader.readLine()) != null)
			{
				String[] tmp = line.split("[ \\t]*\\|[ \\t]*");
				// <tax_id> | <name text> | <unique variant> | <name class>
				Long taxId = new Long(Long.parseLong(tmp[0]));
				String nameClassString = tmp[3];
				NameValue nv = new NameValue(tmp[1], TaxDataSet.TaxData.getNameClass(nameClassString));

				NameValue nvEntry = ht.get(taxId);
				// Appending at the tail keeps file order, at the cost of walking the chain for
				// each further name of the same id.
				if (nvEntry != null)
				{
					// search for the next empty list entry:
					while (nvEntry.next != null)
					{
						nvEntry = nvEntry.next;
					}
					nvEntry.next = nv;
				} else
				{
					ht.put(taxId, nv);
				}
			}
			reader.close();
		}

		/**
		 * Copies the chain for taxId into an array, head first.
		 */
		public NameValue[] getName(long taxId)
		{
			NameValue nv = ht.get(new Long(taxId));
			ArrayList<NameValue> list = new ArrayList<NameValue>();
			list.add(nv);
			while ((nv = nv.next) != null)
			{
				list.add(nv);
			}
			return list.toArray(new NameValue[list.size()]);
		}
	}

	/**
	 * Prints usage and ends the JVM with the given exit code, so the caller never continues past
	 * it.
	 */
	private static void printUsageAndExit(int exitCode)
	{
		System.out
				.println("Usage: CreateTaxDataFromTaxdump <nodes.dmp> <names.dmp> <qu_out.txt> [options]\nor: CreateTaxDataFromTaxdump <taxdmp.zip> <qu_out.txt> [options]\n");
		System.out.println("options:");
		System.out
				.println("-divisions=<comma separated list>\n" + "writes out the specified divisions, see division.dmp");
		System.exit(exitCode);
	}
}

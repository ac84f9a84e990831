package auch.misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

public final class Fasta
{
	public final static String extractSequenceComment(String fasta, String sequenceId, SequenceType sequenceType)
			throws IOException
	{
		StringBuffer s = new StringBuffer();
		BufferedReader r = readToSequence(fasta, sequenceId, s);
		if (r != null)
		{
			r.close();
			return s.toString();
		}
		return null;
	}

	public final static String extractSequence(String fasta, String sequenceId, long from, long to) throws IOException
	{
		BufferedReader r = readToSequence(fasta, sequenceId, new StringBuffer());
		if (r == null)
			return null;
		StringWriter w = new StringWriter();
		boolean revComp = false;
		// from > to asks for the reverse strand: bounds are swapped and the result
		// reverse-complemented.
		if (from > to)
		{
			revComp = true;
			long h = from;
			from = to;
			to = h;
		}
		String s;
		// current position in sequence:
		long pos = 0;
		while ((s = r.readLine()) != null)
		{
			s = s.trim();
			// Reading stops at the next header or once past the end coordinate.
			if (s.startsWith(">") || pos > to)
				break;
			long newPos = pos + s.length();
			if (pos >= from && newPos <= to)
			{
				w.write(s);
			} else if (newPos > to)
			{
				w.write(s.substring((int) Math.max(0, from - pos - 1), (int) (to - pos)));
			} else if (newPos >= from)
			{
				w.write(s.substring((int) (s.length() - (newPos - from + 1))));
			}
			pos = newPos;
		}
		r.close();
		String result = w.toString();
		if (revComp)
			return reverseSequence(result);
		return result;
	}

	public final static String extractSequence(String fasta, String sequenceId) throws IOException
	{
		return extractSequence(fasta, sequenceId, null);
	}

	/**
	 * Matches a header that starts with sequenceId or whose first token contains "|" + sequenceId.
	 * The comment, without ">", goes to sb; returns null when nothing matches.
	 */
	public final static String extractSequence(String fasta, String sequenceId, StringBuffer sb) throws IOException
	{
		BufferedReader r = new BufferedReader(new FileReader(fasta));
		StringBuffer tmp = new StringBuffer();
		String sequenceIdNoVersion = "|" + sequenceId;

		try
		{

			String s;
			// getNextSequence returns "" at end of input, and also for a header with no sequence
			// lines, which ends the search as well.
			while (!(s = getNextSequence(r, tmp)).equals(""))
			{

				String comment = tmp.toString();
				String id = comment.split(" +")[0];
				if (comment.startsWith(sequenceId) || (id.indexOf(sequenceIdNoVersion) > -1))
				{
					// found:
					if (sb != null)
					{
						sb.setLength(0);
						sb.append(tmp);
					}
					return s;
				}
			}
			// not found:
			return null;
		} finally
		{
			r.close();
		}
	}

	public final static String reverseSequence(String s)
	{
		char[] in = s.toUpperCase().toCharArray();
		char[] out = new char[in.length];
		String from = "ATCGN";
		String to = "TAGCN";
		for (int i = in.length - 1, j = 0; i >= 0; i--, j++)
		{
			try
			{
				// Unknown characters make indexOf return -1, so charAt throws; they are copied
				// unchanged. E.g. "acgN" gives "NCGT".
				out[j] = to.charAt(from.indexOf(in[i]));
			} catch (StringIndexOutOfBoundsException e1)
			{
				System.err.println("reverseSequence: Illegal character '" + in[i] + "'");
				out[j] = in[i];
			}
		}
		return new String(out);
	}

	/**
	 * 
	 * @param comment
	 * @return the two coordinates written as "[from - to]" in the comment
	 */
	public final static long[] getSequenceCoordsFromComment(String comment)
	{
		// E.g. "x [100 - 250]" gives {100, 250}.
		String[] tmp = comment.substring(comment.indexOf('[') + 1, comment.indexOf(']')).split(" - ");
		return new long[] { Long.parseLong(tmp[0]), Long.parseLong(tmp[1]) };
	}

	public final static String getFNAfromORFFile(String orfFile)
	{
		// Only a trailing ".orf" is replaced; other names are returned unchanged.
		return orfFile.replaceFirst("\\.orf$", ".fna");
	}

	public final static String formatSequence(String title, String sequence)
	{
		int max_columns = 60;
		StringWriter w = new StringWriter();
		if (title != null && !title.equals(""))
			w.write(">" + title + "\n");
		// All whitespace is removed before wrapping; e.g. 130 characters give lines of 60, 60 and
		// 10. An empty sequence gives one empty line.
		String[] tmp = sequence.split("\\s");
		sequence = "";
		for (int i = 0; i < tmp.length; i++)
		{
			sequence = sequence.concat(tmp[i]);
		}

		int n = 0;
		while (true)
		{
			int maxindex = Math.min(max_columns, sequence.length() - n);
			if (maxindex < 0)
				break;

			w.write(sequence.substring(n, n + maxindex));
			w.write("\n");
			n += maxindex;
			if (n >= sequence.length())
				break;
		}
		return w.toString();
	}

	public final static String unformatSequence(String s)
	{
		StringWriter w = new StringWriter();
		BufferedReader r = new BufferedReader(new StringReader(s));
		String s2;
		try
		{
			while ((s2 = r.readLine()) != null)
			{
				w.write(s2.trim());
			}
		} catch (IOException e)
		{
			// readLine on a StringReader is not expected to throw, so this is rethrown unchecked.
			throw new Error("IOExceptino in BufferedReader(StringReader)");
		}
		return w.toString();
	}

	/**
	 * 
	 * @return the next sequence without the fasta comment, the comment will be put in commentStringBuffer
	 */
	public final static String getNextSequence(BufferedReader in, StringBuffer commentStringBuffer) throws IOException
	{
		boolean foundComment = false;
		StringWriter sw = new StringWriter();
		String s;
		while ((s = in.readLine()) != null)
		{
			// Lines before the first header are skipped; an empty line is kept as sequence.
			char c = s.isEmpty() ? ' ' : s.charAt(0);
			if (c == '>')
			{
				// the first comment char after a sequence indicates the seq end:
				if (foundComment)
				{
					// Each line is marked before the next is read, so reset rewinds to just before
					// the second header and the next call reads it as its own header. A header
					// longer than the 1000-char limit may make reset fail.
					in.reset();
					break;
				}
				foundComment = true;
				if (commentStringBuffer != null)
				{
					commentStringBuffer.setLength(0);
					commentStringBuffer.append(s.substring(1));
				}
			} else if (foundComment)
			{
				sw.write(s + "\n");
			}
			// remember the position so the next comment line can be read again
			in.mark(1000);
		}
		return sw.toString();
	}

	/**
	 * computes the sequence length of the sequence read from
	 * reader r, i.e. with all comment lines beginning with > and empty lines ignored.
	 * should return the same as the "LENGTH" in Blast output.
	 * 
	 * This subroutine does the BufferedReader work for you.
	 * 
	 * @param r
	 * @return the sequence length without comments from r
	 */
	public final static long computeSequenceLength(Reader r) throws IOException
	{
		BufferedReader reader = new BufferedReader(r);
		long i = 0;
		String line;
		while ((line = reader.readLine()) != null)
		{
			line = line.trim();
			if (line.startsWith(">"))
				continue;
			i = i + line.length();
		}
		reader.close();
		return i;
	}

	/**
	 * @see computeSequenceLength(Reader)
	 */
	public final static long computeSequenceLength(String s)
	{
		// Unlike the Reader overload, '>' lines are counted here.
		s = unformatSequence(s);
		return s.length();
	}

	/**
	 * returns the count of symbols other than A, T, U, C, G.
	 * 
	 * @param r
	 * @return the count of unspecified symbols
	 */
	public final static long getUnspecifiedNucleotidesCount(java.io.Reader r) throws IOException
	{
		BufferedReader reader = new BufferedReader(r);
		long unspecCount = 0;
		String line;
		while ((line = reader.readLine()) != null)
		{
			line = line.trim();
			if (line.startsWith(">"))
				continue;
			char[] ca = line.toUpperCase().toCharArray();
			for (int i = 0; i < ca.length; i++)
			{
				// Lowercase counts as specified; N and whitespace inside a line count as
				// unspecified.
				if (ca[i] == 'A' || ca[i] == 'T' || ca[i] == 'U' || ca[i] == 'C' || ca[i] == 'G')
					continue;
				unspecCount++;
			}
		}

		reader.close();
		return unspecCount;
	}

	// only the first sequence line within the first 10 lines is inspected
	public final static SequenceType determineSequenceType(File fastaFile) throws IOException
	{
		// Stays Nucleotide for an empty file or only headers in the first 10 lines. Any character
		// outside A,T,C,G,N,R,Y,K,M,S,W, including U, makes it Protein.
		SequenceType result = SequenceType.Nucleotide;
		BufferedReader reader = new BufferedReader(new FileReader(fastaFile));
		String line;
		int pos = 0;
		while ((line = reader.readLine()) != null && pos < 10)
		{
			pos++;
			line = line.trim();
			if (line.length() == 0 || line.charAt(0) == '>')
				continue;
			char[] ca = line.toUpperCase().toCharArray();
			for (char c : ca)
			{
				switch (c)
				{
				case 'A':
					break;
				case 'T':
					break;
				case 'C':
					break;
				case 'G':
					break;
				case 'N':
					break;
				case 'R':
					break;
				case 'Y':
					break;
				case 'K':
					break;
				case 'M':
					break;
				case 'S':
					break;
				case 'W':
					break;
				default:
				{
					result = SequenceType.Protein;
					break;
				}
				}
			}
			// Only the first sequence line is inspected.
			break;
		}
		reader.close();
		return result;
	}

	public final static ArrayList<String> getAllSequenceIds(File fastaFile) throws IOException
	{
		ArrayList<String> list = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new FileReader(fastaFile));
		String line;
		while ((line = reader.readLine()) != null)
		{

			line = line.trim();
			if (line.startsWith(">"))
			{
				list.add(getAccessionFromComment(line));
			}
		}
		reader.close();
		return list;
	}

	/**
	 * if the beginning is not determined, the whole string is returned
	 * 
	 * @param comment
	 * @return the accession number from comment line, i.e. without the starting >
	 */
	public final static String getAccessionFromComment(String comment)
	{
		// E.g. ">gi|5| desc" gives "gi|5|".
		comment = comment.trim();
		if (comment.charAt(0) == '>')
			comment = comment.substring(1).trim();
		int n = comment.indexOf(' ');
		if (n == -1)
			return comment;
		return comment.substring(0, n);
	}

	/**
	 * identifies the accession/reference id by looking for a "ref" field
	 * 
	 * @param sequenceId
	 * @param includeVersionSuffix
	 *            if false, the version number will be stripped
	 * @return the extracted ref|<accession>.<version> (without "ref|" and "|"), or null if none could be found
	 */
	public final static String extractRefId(String sequenceId, boolean includeVersionSuffix)
	{
		String refPrefix = "ref|";
		// first locate ref
		int pos = sequenceId.indexOf(refPrefix);
		String refId = null;
		if (pos >= 0)
		{
			int start = pos + refPrefix.length();
			try
			{
				// E.g. "gi|5|ref|NC_000913.3|" gives "NC_000913.3", or "NC_000913" without
				// version. A missing closing "|" throws IllegalArgumentException.
				refId = sequenceId.substring(start, sequenceId.indexOf('|', start));
			} catch (IndexOutOfBoundsException ex)
			{
				throw new IllegalArgumentException(String.format("invalid refId in String: '%s'", sequenceId));
			}
			if (!includeVersionSuffix)
			{
				pos = refId.indexOf('.');
				// strip the .4 part
				if (pos >= 0)
					refId = refId.substring(0, pos);
			}
		}
		return refId;
	}

	public final static String extractRefId(String sequenceId)
	{
		return extractRefId(sequenceId, true);
	}

	public final static boolean compareRefIds(String refId1, String refId2)
	{
		int pos1 = refId1.indexOf('.');
		int pos2 = refId2.indexOf('.');
		// The version is dropped only when exactly one id has it: "NC_1.2" equals "NC_1", but
		// "NC_1.2" differs from "NC_1.3".
		if ((pos1 >= 0) ^ (pos2 >= 0))
		{
			// only one of these has the version, strip it:
			if (pos1 >= 0)
				refId1 = refId1.substring(0, pos1);
			else
				refId2 = refId2.substring(0, pos2);
		}
		return refId1.equals(refId2);
	}

	// util:
	private static BufferedReader readToSequence(String fasta, String sequenceId, StringBuffer sb) throws IOException
	{
		BufferedReader r = new BufferedReader(new FileReader(fasta));
		sb.setLength(0);
		String s;
		while ((s = r.readLine()) != null)
		{
			if (s.startsWith(">"))
			{
				int p = s.indexOf(' ', 1);
				String sid = null;
				if (p > 0)
					sid = s.substring(1, p);
				else
					sid = s.substring(1);
				// A null or empty sequenceId matches the first header. The id is the header text
				// up to the first space.
				if (sid.equals(sequenceId) || sequenceId == null || sequenceId.equals(""))
				{
					sb.setLength(0);
					if (p > 0)
						sb.append(s.substring(p + 1));
					// The reader is left just after the matched header; the caller must close it.
					return r;
				}
			}
		}
		r.close();
		return null;
	}

	public enum SequenceType
	{
		Nucleotide, Protein
	};

}

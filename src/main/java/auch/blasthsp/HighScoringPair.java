package auch.blasthsp;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;


/**
 * A HighScoringPair from blast. TODO: refactor the whole hsp class
 * @category data
 */

public class HighScoringPair implements Cloneable
{
	/** types of database sequence - database sequence combis */
	public static enum BlastType{NvsN,NvsP,PvsN,PvsP,TvsT}
	/** holds data about seperate alignments of this hsp, if available. The list is copied on clone, its elements are shared.*/
	private ArrayList<BlastAlignmentData> alignments=null;
	/** holds the blast database this hsp belongs to */
	public String database="";
	/** the query definition line */
	public String queryDef="";
	/** the subject line */
	public String subjectDef="";
	/** the query id */
	public String queryId="";
	/** the subject id */
	public String subjectId="";
	/** the subject id, only genebankID, probably */
	public String dbGenebankId="";
	/** error statistics */
	public BlastStatisticsData statistics=null;
	/** parameters of the used blast program */
	public BlastParameters parameters=null;
	/** the type of blast used */
	public BlastType blastType;

	/** length of the query sequence */
	public long queryLength=0;
	/** length of the subject sequence */
	public long subjectLength=0;
	/** non-gaped identity w/ percentage relative to the alignment length */
	public float percentIdentity=0;
	/** length of the alignment */
	public long alignmentLength=0;
	/** no. of mismatches */
	public long mismatches=0;
	/** no. of gapOpenings */
	public long gapOpenings=0;
	/** no. of gaps */
	public long gaps=0;
	/** start position on query sequence */
	public long queryStart=0;
	/** end position on query sequence */
	public long queryEnd=0;
	/** start position on subject sequence */
	public long subjectStart=0;
	/** end position on subject sequence */
	public long subjectEnd=0;
	/** the E-value */
	public double eValue=0;
	/** the bitscore */
	public float bitScore=0;
	/** the score */
	public float score=0;
	/** number of (conservative?) substitutions (wo gaps, in aa seqs */
	public long density=0;
	/** number of conservative substitutions (in aa seqs) */
	public long positive=0;
	/** number of identities (in aa seqs) */
	public long identity=0;

	/** this data field may be used for anything user-defined, for every hsp */
	public Object data=null;
	/** this data field may be used for anything user-defined, for every hsp */
	public Object additionalData=null;

	/**
	 * creates a high-scoring-pair and writes into it the alignment data. If tabular==false, it assumes NCBI-default
	 * output from megablast, i.e.:
	 * Query sequence ID[Subject sequence ID[Query/Subject length[Query start[Query end[Subject start[Subject end[Alignment length[Gaps[Query/Subject alignment density [Positives[Identities[Bit-Score[Score[Expect]]]]]]]]]]]]]]]
	 * if tabular==true:
	 * Query sequence ID    Subject sequence ID    Percent identity    Alignment length    Mismatches    Gap openings    Query start     Query end    Subject start    Subject end    E-value    Bit score
	 */
	public HighScoringPair(String database, String queryDef, String[] hspLine, boolean tabular)
	{
		// set default entries
		this.database=database;
		this.queryDef=queryDef;

		// Tabular layout has 12 columns (indices 0 to 11); queryLength, subjectLength, gaps and
		// score are not in it and stay 0. A shorter array throws ArrayIndexOutOfBoundsException,
		// and a non-numeric field throws NumberFormatException.
		if (tabular)
		{
			queryId=hspLine[0];
			subjectId=hspLine[1];
			percentIdentity=Float.parseFloat(hspLine[2]);
			alignmentLength=Long.parseLong(hspLine[3]);
			mismatches=Long.parseLong(hspLine[4]);
			gapOpenings=Long.parseLong(hspLine[5]);
			queryStart=Long.parseLong(hspLine[6]);
			queryEnd=Long.parseLong(hspLine[7]);
			subjectStart=Long.parseLong(hspLine[8]);
			subjectEnd=Long.parseLong(hspLine[9]);
			eValue=Double.parseDouble(hspLine[10]);
			bitScore=Float.parseFloat(hspLine[11]);
		}
		else
		{
			// Default layout has 16 fields, and the order differs from the tabular one: the two
			// lengths follow the two ids, and the E-value comes last rather than the bit score.
			queryId=hspLine[0];
			queryLength=Long.parseLong(hspLine[2]);
			subjectId=hspLine[1];
			subjectLength=Long.parseLong(hspLine[3]);
			queryStart=Long.parseLong(hspLine[4]);
			queryEnd=Long.parseLong(hspLine[5]);
			subjectStart=Long.parseLong(hspLine[6]);
			subjectEnd=Long.parseLong(hspLine[7]);
			alignmentLength=Long.parseLong(hspLine[8]);
			gaps=Long.parseLong(hspLine[9]);
			density=Long.parseLong(hspLine[10]);
			positive=Long.parseLong(hspLine[11]);
			identity=Long.parseLong(hspLine[12]);
			
			bitScore=Float.parseFloat(hspLine[13]);
			score=Float.parseFloat(hspLine[14]);
			eValue=Double.parseDouble(hspLine[15]);
			
			// Mismatches are not a column here, so they are derived: alignmentLength 100, gaps 4
			// and identity 90 give 6.
			mismatches=alignmentLength-gaps-identity;
			// 100f forces float division, so 90 identities over 100 columns give 90.0 rather than
			// an integer result. A zero alignmentLength yields NaN or Infinity, not an exception.
			percentIdentity=100f*identity/alignmentLength;
		}
	}

	/** empty constructor for cloning */
	public HighScoringPair()
	{
	}
	
	@Override
	public String toString()
	{
		// %f prints six decimals, so an E-value of 1e-30 shows as 0.000000.
		StringWriter s=new StringWriter();
		s.write("query= \""+queryId+"\", subject= \""+subjectId+"\"\n");
		s.write("coords= "+queryStart+"-"+queryEnd+", "+subjectStart+"-"+subjectEnd+"\n");
		s.write("align.len= "+alignmentLength+", gaps= "+gaps+", mismatches= "+mismatches+"\n");
		s.write(String.format("bitScore=%f, eValue=%f\n",bitScore,eValue));
		if (parameters!=null) s.write(parameters.toString());
		if (statistics!=null) s.write(statistics.toString());
		if (alignments!=null)
			for (BlastAlignmentData aldat:alignments)
				s.write(aldat.toString());
		// Only data is printed; additionalData never appears in the output.
		if (this.data!=null) s.write("\ndata: "+data.toString());
		return s.toString();
	}

	/**
	 * returns true if this hsps query- or subject-alignment part overlaps with the one in hsp
	 * @param hsp
	 * @return
	 */
	public boolean overlaps(HighScoringPair hsp)
	{
		// s[tart], e[nd], q[uery], s[ubject], lo[we], hi[gh]
		long qlow=Math.min(queryStart,queryEnd),qhi=Math.max(queryStart,queryEnd);
		// Min/max turns reversed (start>end) coordinates into plain intervals, so both strands
		// compare alike.
		long hqlow=Math.min(hsp.queryStart,hsp.queryEnd),hqhi=Math.max(hsp.queryStart,hsp.queryEnd);
		long slow=Math.min(subjectStart,subjectEnd),shi=Math.max(subjectStart,subjectEnd);
		long hslow=Math.min(hsp.subjectStart,hsp.subjectEnd),hshi=Math.max(hsp.subjectStart,hsp.subjectEnd);
		/* query or subject overlap */
		return (qlow>=hqlow && qlow<=hqhi) //qlow lies within hsp
				|| (qhi>=hqlow && qhi<=hqhi) //qhi lies within hsp
				|| (slow>=hslow && slow<=hshi) //slow lies within hsp
				|| (shi>=hslow && shi<=hshi) //shi lies within hsp
				|| (hqlow>=qlow && hqlow<=qhi) //hqlow lies within this
				|| (hqhi>=qlow && hqhi<=qhi) //hqhi lies within this
				|| (hslow>=slow && hslow<=shi) //hslow lies within this
				|| (hshi>=slow && hshi<=shi) //hshi lies within this
		;
	}

	/**
	 * returns true if both query and subject directions equal those of hsp
	 * @param hsp
	 * @return
	 */
	public boolean hasSameDirection(HighScoringPair hsp)
	{
		// A direction of 0 (start==end) only matches another 0.
		boolean qdir=(this.getQueryDirection()==hsp.getQueryDirection());
		boolean hdir=(this.getSubjectDirection()==hsp.getSubjectDirection());
		return (qdir && hdir);
	}

	/** direction of this query, either 1 (start<end), -1 (start>end) or 0 (start==end) */
	public int getQueryDirection()
	{
		return Long.signum(queryEnd-queryStart);
	}
	
	/** direction of this subject, either 1 (start<end), -1 (start>end) or 0 (start==end) */
	public int getSubjectDirection()
	{
		return Long.signum(subjectEnd-subjectStart);
	}

	/** 
	 * returns true if this query lies predominatly before that of hsp compare
	 * TODO: use query direction? currently no
	 */
	public boolean queryIntervalLiesBefore(HighScoringPair hsp)
	{
		// Compares this start-to-other-end distance with this end-to-other-start distance. For
		// example, this 10-20 and other 30-40 give 30 > 10, so the result is true. Query direction
		// is ignored.
		long startToOtherEnd=Math.abs(queryStart-hsp.queryEnd);
		long endToOtherStart=Math.abs(queryEnd-hsp.queryStart);
		return (startToOtherEnd>endToOtherStart);
	}

	/**
	 * returns the subject lies predominatly before that of hsp compare
	 * @param hsp
	 * @return
	 */
	public boolean subjectIntervalLiesBefore(HighScoringPair hsp)
	{
		long startToOtherEnd=Math.abs(subjectStart-hsp.subjectEnd);
		long endToOtherStart=Math.abs(subjectEnd-hsp.subjectStart);
		return (startToOtherEnd>endToOtherStart);
	}

	/// computing E-values with length-correction
	/** returns the length of the query corrected by the expected hsp-length and protein/dna stuff */
	public long getEffectiveQueryLength()
	{
		// For NvsP the nucleotide length is integer-divided into codons, so 301 becomes 100. PvsN
		// throws before statistics are even checked.
		long qLen=queryLength;
				
		if (this.blastType==BlastType.NvsP)
		{
			// nucleotide query against proteins: length in codons
			qLen/=3;
		}
		else if (this.blastType==BlastType.PvsN)
		{
			throw new UnsupportedOperationException("tblastn correction not implemented.");
		}

		// Subtracts the expected HSP length, but never goes below round(1/kappa). For example,
		// 100-30 gives 70, and with kappa 0.041 the floor is 24. Null statistics throw
		// IllegalArgumentException.
		if (statistics!=null)
			return Math.max(qLen-statistics.expectedHSPlength, Math.round(1d/statistics.kappa));
		else throw new IllegalArgumentException("no statistics data");
	}
	
	/** returns the length of the subject corrected by the expected hsp-length and protein/dna stuff */
	public long getEffecticeSubjectLength()
	{
		long sLen=subjectLength;
		// Only PvsN is rejected; every other type uses the raw subject length with no division by
		// 3.
		if (this.blastType==BlastType.PvsN)
		{
			throw new UnsupportedOperationException("blastn correction not implemented.");
		}
		
		if (statistics!=null)
			return Math.max(sLen-statistics.expectedHSPlength, Math.round(1d/statistics.kappa));
		else throw new IllegalArgumentException("no statistics data");

	}

	/** returns the length of the entire database (sum of lengths of all sequences), corrected by the expected hsp-length */
	public long getEffectiveDatabaseLength()
	{
		// The expected HSP length is subtracted once per database sequence. For example, 1,000,000
		// residues over 1000 sequences with an expected length of 30 give 970,000, floored at
		// round(1/kappa).
		if (statistics!=null)
			return Math.max(statistics.dbLength - statistics.expectedHSPlength*statistics.numberOfSequences, Math.round(1d/statistics.kappa));
		else throw new IllegalArgumentException("no statistics data");
	}
	
	

	/** returns true if this two hsp's are in the same reading frame, judged by the translated sequence(s) of the blast type;
	 * both hsps must have the same blast type */
	public boolean isSameFrame(HighScoringPair hsp)
	{
		// Frames are only comparable between hsps of the same blast type.
		if (blastType!=hsp.blastType)
			throw new IllegalArgumentException("blast types not identical");
		
		// The frame is taken as start mod 3 on the translated side(s). For example, starts 4 and 7
		// share a frame. NvsN and PvsP always return true.
		if (blastType==BlastType.NvsP)
			return (queryStart%3==hsp.queryStart%3);
		else if (blastType==BlastType.PvsN)
			return (subjectStart%3==hsp.subjectStart%3);
		else if (blastType==BlastType.TvsT)
			return (queryStart%3==hsp.queryStart%3 && subjectStart%3==hsp.subjectStart%3);
		else return true;
	}

	/** clones this object hard, also the Arraylist if not null, but not the elements of the acl are copies (because they are immutable)*/
	@Override
	public HighScoringPair clone()
	{
		HighScoringPair c;
		// super.clone copies every field shallowly, so statistics, parameters, data and
		// additionalData stay shared with the original.
		try {c=(HighScoringPair)super.clone();}
		catch (CloneNotSupportedException cne) {throw new UnsupportedOperationException("cloning not possible?!");}
		// A fresh list is made so that adding alignments to the clone leaves the original's list
		// untouched.
		if (alignments!=null) c.alignments=new ArrayList<BlastAlignmentData>(alignments);
		return c;
	}

	/***
	 * returns a list of hsps in the given list whose e-value is <=maxEvalue (hspsIter is destroyed)
	 * @param hspsIter
	 * @param maxEvalue
	 * @return
	 */
	public static final ArrayList<HighScoringPair> filterHsps(Iterator <HighScoringPair> hspsIter, double maxEvalue)
	{
		ArrayList<HighScoringPair> result=new ArrayList<HighScoringPair>();
		// Consumes the iterator completely. Hsps with eValue equal to maxEvalue are kept, and
		// input order is preserved.
		while (hspsIter.hasNext())
		{
			HighScoringPair hsp=hspsIter.next();
			if (hsp.eValue<=maxEvalue) result.add(hsp);
		}
		return result;
	}
	
	/** adds an alignment to this hsp. initializes the storage-arraylist if necessary. note: when cloning no shared ref. to the alignments are made (but the objects are the same, which is no problem since should the be imm) */
	public void addAlignment(String qseq, long qstart, long qend, String hseq, long hstart, long hend, String middleLine)
	{
		addAlignment(new BlastAlignmentData(qseq,qstart,qend,hseq,hstart,hend,middleLine));
	}
	
	/** adds an alignment to this hsp without coordinates*/
	public void addAlignment(String qseq, String hseq, String middleLine)
	{
		addAlignment(new BlastAlignmentData(qseq,hseq,middleLine));
	}
	
	/** adds an alignment to this hsp*/
	public void addAlignment(BlastAlignmentData hsp)
	{
		if (alignments==null) alignments=new ArrayList<BlastAlignmentData>();
		alignments.add(hsp);
	}
	
	/** adds alignments to this hsp */
	public void addAlignments(List<BlastAlignmentData> hsps)
	{
		// A null list is ignored. On first use the given list is copied, so later changes to the
		// caller's list do not reach this hsp.
		if (hsps==null) return;
		if (alignments==null) alignments=new ArrayList<BlastAlignmentData>(hsps);
		else alignments.addAll(hsps);
	}
	
	/** returns an iterator of the alignments, if available. if not, an iterator over an empty list is returned*/
	public ListIterator<BlastAlignmentData> aligmentsIterator()
	{
		// This iterator works on the internal list, so remove/set/add through it change this hsp.
		// The empty-list iterator rejects modification with UnsupportedOperationException.
		if (alignments!=null) return alignments.listIterator();
		else return Collections.<BlastAlignmentData>emptyList().listIterator();
	}
	
	/** returns the list of blast alignments, or null if there are none*/
	public ArrayList<BlastAlignmentData> getAlignments() {return this.alignments;}
	
	/** returns a string of concatenated hseqs from the alignments */
	public String getConcatenatedSubjectSequence()
	{
		// Subject pieces are joined in insertion order with no separator. The result is "" when no
		// alignments were added.
		if (alignments!=null)
		{
			StringWriter s=new StringWriter();
			for (BlastAlignmentData alig:alignments)
				s.write(alig.hSeq);
			return s.toString();
		}
		else return "";
	}

	/**
	 * holds a short piece of an alignment
	 */
	public class BlastAlignmentData
	{
		/**
		 * Non-static inner class, so every instance needs an enclosing HighScoringPair; the
		 * addAlignment overloads create it with this as the outer instance.
		 */
		public String qSeq="", hSeq="";
		public String midline="";
		public long qStart=0, qEnd=0, hStart=0, hEnd=0;
		public BlastAlignmentData()
		{
		}
		/**
		 * Coordinates remain 0 with this constructor.
		 */
		public BlastAlignmentData(String qseq, String hseq, String middleLine)
		{
			this.qSeq=qseq;
			this.hSeq=hseq;
			this.midline=middleLine;
		}
		public BlastAlignmentData(String qseq, long qstart, long qend, String hseq, long hstart, long hend, String middleLine)
		{
			this.qSeq=qseq;
			this.qStart=qstart;
			this.qEnd=qend;
			this.hSeq=hseq;
			this.hStart=hstart;
			this.hEnd=hend;
			this.midline=middleLine;
		}
		@Override
		public String toString() {return String.format("query: %s\nmid:   %s\nhit:   %s\n",qSeq,midline,hSeq);}
	}
}

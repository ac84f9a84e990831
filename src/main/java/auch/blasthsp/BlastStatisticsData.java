package auch.blasthsp;

/**
 * Search statistics of one BLAST run. Kappa, lambda and entropy are the Karlin-Altschul
 * parameters.
 */
public class BlastStatisticsData {
  // data members
  public String database = ""; // database name.
  public long numberOfSequences = 0; // no. of sequences in database
  public long dbLength = 0; // number of residues (letters) in sequences in db
  public long expectedHSPlength = 0; // expected HSP length
  public double effectiveSearchSpace = 0; // effective search space
  public float kappa = 0, lambda = 0, entropy = 0; // Karlin-Altschul parameters

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // %g keeps a very large effective search space readable.
    return String.format(
        "database: %s\nnumber of sequences: %d\ndatabase length: %d\nexpected HSP length: %d\neffective Search space: %g\nkappa: %f\nlambda: %f\nentropy: %f\n",
        this.database, this.numberOfSequences, this.dbLength, this.expectedHSPlength, this.effectiveSearchSpace, this.kappa, this.lambda, this.entropy);
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof BlastStatisticsData) {
      BlastStatisticsData o = (BlastStatisticsData) obj;
      // Every field must match exactly, with floats compared by ==. database must not be null.
      return (this.database.equals(o.database) && this.numberOfSequences == o.numberOfSequences && this.dbLength == o.dbLength
          && this.expectedHSPlength == o.expectedHSPlength && this.effectiveSearchSpace == o.effectiveSearchSpace && this.kappa == o.kappa
          && this.lambda == o.lambda && this.entropy == o.entropy);
    } else
      return false;
  }
}

/*
 * Holds the settings of one BLAST search in public fields and formats them as text.
 */
package auch.blasthsp;

public class BlastParameters {
  // data members
  public String matrix, filter, dataBase, queryDef;
  public double maxEvalue, gapOpen, gapExtend;

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Matrix, E-value, gap costs and filter are printed; dataBase and queryDef are left out.
    return String.format("matrix: %s\nmaxEvalue: %e\ngapOpen: %g\ngapExtend: %g\nFilter-Options: '%s'\n",
                         this.matrix, this.maxEvalue, this.gapOpen, this.gapExtend, this.filter);
  }

}

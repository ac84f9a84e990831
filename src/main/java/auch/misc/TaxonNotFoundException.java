package auch.misc;

/**
 * Signals that the taxon examined was not found in the taxonomic data base.
 */
public class TaxonNotFoundException extends Exception {

	/** Creates a new instance of TaxonNotFoundException */
	public TaxonNotFoundException(String message) {
		// The message is passed unchanged and returned by getMessage.
		super(message);
	}

	private static final long serialVersionUID = -630749162845054875L;
}

/*
 * Stand-in for the outside phylogenetics library that provides the packages splits.*, which no
 * package registry serves. It holds only the members this project calls.
 */
package splits.core;

/**
 * Thrown for an invalid taxon index or label.
 */
public class SplitsException extends Exception {
	private static final long serialVersionUID = 1L;

	public SplitsException(String message) {
		super(message);
	}
}

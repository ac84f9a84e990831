package auch.misc;

/**
 * Two values kept together, e.g. a taxonomy path and its leaf.
 */
public class Pair {
	public Object p1, p2;

	public Pair(Object p1, Object p2) {
		this.p1 = p1;
		this.p2 = p2;
	}
}

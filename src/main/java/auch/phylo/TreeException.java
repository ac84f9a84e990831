/*
 * Checked base exception for tree errors.
 */
package auch.phylo;

public class TreeException extends Exception{

	private static final long serialVersionUID = 5503319899690053818L;

	public TreeException(String m){
		super(m);
	}
	
}

/*
 * Checked exception thrown when a measure needs a rooted binary tree.
 */
package auch.phylo;

public class NoBinaryTreeException extends TreeException{

	private static final long serialVersionUID = 7460126407925226622L;

	public NoBinaryTreeException(String m){
		super(m);
	}
}

/*
 * Declares a store for high-scoring pairs: a subclass is given a Writer or Reader, write takes
 * pairs from an iterator, read returns them as a list, and close releases the resources.
 */
package auch.blasthsp;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * storage interface
 */
public abstract class HSPStorage {
    /**
     * This class never changes the count, so size reports zero unless a subclass updates it.
     */
    protected int elementCount = 0;

	public abstract void write(
			Iterator<HighScoringPair> iterator)
			throws IOException;

	public abstract ArrayList<HighScoringPair> read() throws IOException;

	public abstract void setReader(Reader reader) throws IOException;
	
	public abstract void setWriter(Writer writer) throws IOException;
	
	/**
	 * closes the storage and releases its resources; also called on finalization.
	 * 
	 * @throws IOException 
	 */
	public abstract void close() throws IOException;
	
	public int size() {
	  return this.elementCount;
	}
	
	@Override
	protected void finalize() throws Throwable {
	  close();
	  super.finalize();
	}
}

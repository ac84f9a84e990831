/*
 * Writes high-scoring pairs as one whitespace-separated text line each (query id, taxon id, query
 * length, bit score, e-value), placed between '@' header lines and a footer, and reads such lines
 * back into HighScoringPair objects. Setting a writer emits the header at once. write() may then
 * be called repeatedly, and close() appends the footer before closing. Registered query ids are
 * kept sorted and removed as hits for them are written; the ids that remain are listed in the
 * footer as queries without hits.
 */
package auch.mgp;

import auch.blasthsp.HSPStorage;
import auch.blasthsp.HighScoringPair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MeganFile extends HSPStorage {
    // for writing:
    private Writer writer = null;
    // for reading:
    private Reader reader = null;
    private String creator = "";
    private String source = "";
    /**
     * Sorted ids not yet seen in a written hit; null turns footer tracking off. It must stay
     * sorted because write() finds ids by binary search.
     */
    ArrayList<String> unusedQueryIds = null;

    public MeganFile() {
    }

    /**
     * creator and source are assigned before setWriter because setWriter writes the header, which
     * embeds both values.
     */
    public MeganFile(Writer writer, String creator, String source) throws IOException {
        this.creator = creator;
        this.source = source;
        setWriter(writer);
    }

    public MeganFile(Reader reader) {
        this.reader = reader;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setQueryIds(List<String> queryIds) {
        if (queryIds != null) {
            unusedQueryIds = new ArrayList<String>(queryIds);
            Collections.sort(unusedQueryIds);
        } else {
            unusedQueryIds = null;
        }
    }

    /**
     * Duplicates are kept, so an id added twice needs two written hits before it leaves the
     * footer.
     */
    public void addQueryIds(List<String> queryIds) {

        if (queryIds == null) {
            return;
        }

        if (unusedQueryIds == null) {
            unusedQueryIds = new ArrayList<String>();
        }
        unusedQueryIds.addAll(queryIds);
        Collections.sort(unusedQueryIds);
    }

    public void write(Iterator<HighScoringPair> hspIterator) throws IOException {
        while (hspIterator.hasNext()) {
            HighScoringPair hsp = hspIterator.next();
            // taxId stays 0 when data holds no Long, so such hits are written with taxon 0.
            long taxId = 0;
            if (hsp.data instanceof Long) {
                taxId = (Long) hsp.data;
            }
            // if unusedQueryIds != null, we just remove the id if used:
            if (unusedQueryIds != null) {
                // Each hit removes at most one matching entry; a negative position means the id is
                // not tracked and nothing changes.
                int pos = Collections.binarySearch(unusedQueryIds, hsp.queryId);
                if (pos >= 0) {
                    unusedQueryIds.remove(pos);
                }
            }
            // Example: query r1, taxon 9606, length 150, bit score 45.2 and e-value 0.00001 give
            // the line 'r1 9606 150 45.20 1.00E-05'.
            writer.write(String.format("%s %d %d %.2f %.2E\n", hsp.queryId, taxId,
                    hsp.queryLength, hsp.bitScore, hsp.eValue));
            elementCount++;
        }
    }

    /**
     * Reads the hits that write() wrote: "@" header lines are skipped, and a footer line with an
     * id alone is a query id without hits.
     */
    public ArrayList<HighScoringPair> read() throws IOException {
        ArrayList<HighScoringPair> hsps = new ArrayList<HighScoringPair>();
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            String[] fields = line.trim().split("\\s+");
            if (line.startsWith("@") || fields.length < 5) {
                continue;
            }
            HighScoringPair hsp = new HighScoringPair();
            hsp.queryId = fields[0];
            // The field order mirrors write(), with the taxon put back into data as a Long; a
            // non-numeric field throws NumberFormatException.
            hsp.data = Long.valueOf(fields[1]);
            hsp.queryLength = Long.parseLong(fields[2]);
            hsp.bitScore = Float.parseFloat(fields[3]);
            hsp.eValue = Double.parseDouble(fields[4]);
            hsps.add(hsp);
            elementCount++;
        }
        return hsps;
    }

    public void close() throws IOException {
        if (reader != null) {
            reader.close();
        }
        if (writer != null) {
            writeFooter();
            writer.close();
        }
    }

    private void writeHeader() throws IOException {
        if (writer != null) {
            // The date is taken when the writer is set, and setCreator or setSource called later
            // no longer changes the header.
            writer.write(String.format("@Source=%s\n@CreationDate=%s\n"
                    + "@Creator=%s\n", source, (new Date()).toString(), creator));
            writer.write(String.format("@Format=%s\n", "rid tid rln bit exp"));
        }
    }

    private void writeFooter() throws IOException {
        if (writer != null && unusedQueryIds != null) {
            for (String id : unusedQueryIds) {
                writer.write(String.format("%s\n", id));
            }
        }
    }

    public void setReader(Reader reader) throws IOException {
        this.reader = reader;
    }

    public void setWriter(Writer writer) throws IOException {
        this.writer = writer;
        writeHeader();
    }
}

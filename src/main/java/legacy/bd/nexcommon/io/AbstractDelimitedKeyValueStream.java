/*
 * Reads delimited text, tab by default, line by line from a file or an input stream and yields
 * each line as a map built from its split fields and the column index, which must be set before
 * keys, absentColumns or iteration are used. The iterator pulls lines lazily through getNext,
 * which keeps one pending row in next and closes the reader at end of input. readStream checks
 * that the required columns exist, then gathers validated rows into parallel per-column lists and
 * always closes the reader, so a stream can be read once. Subclasses may change how lines split
 * and how empty cells read.
 */
package legacy.bd.nexcommon.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import legacy.bd.io.KeyValueStream;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;
import legacy.bd.util.Maps;
import legacy.bd.util.StringUtil;

public class AbstractDelimitedKeyValueStream implements KeyValueStream {
    public final String sourceId;
    protected char delimiter = '\t';
    protected LineNumberReader in;
    protected Map<String, Integer> index;
    protected Map<String, String> next;
    protected boolean closed;
    private double fileSize;
    private double bytesRead;

    private AbstractDelimitedKeyValueStream() {
        sourceId = "";
    }

    protected AbstractDelimitedKeyValueStream(File f) {
        try {
            sourceId = "file" + f.getAbsolutePath();
            // The file length in bytes is the denominator of getProgress.
            fileSize = f.length();
            in = new LineNumberReader(new FileReader(f));
        } catch (FileNotFoundException fnf) {
            throw new CompletionException("File " + f.getPath() + " not found.");
        }
    }


    protected AbstractDelimitedKeyValueStream(InputStream is, String streamId) {
        in = new LineNumberReader(new BufferedReader(new InputStreamReader(is)));
        sourceId = streamId;
        // A stream of unknown length gets a huge denominator, so getProgress stays near zero
        // instead of dividing by zero.
        fileSize = Long.MAX_VALUE / 512;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public Set<String> keys() {
        return index.keySet();
    }

    public void close() {
        try {
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void getNext() {
        // Returns at once after end of input or while a row is still pending, so repeated hasNext
        // calls do not skip lines.
        if (closed || next != null)
            return;

        try {
            String line = in.readLine();
            if (line != null) {
                // Counts characters of the line without its terminator, so progress only
                // approximates the bytes read.
                bytesRead += line.length();
                String[] elements = split(line);
                next = Maps.compose(index, elements, "");
                // Empty fields are replaced by emptyValueReplacement for their column; the default
                // keeps them empty.
                for (Map.Entry<String, String> e : next.entrySet())
                    if (e.getValue().length() == 0)
                        e.setValue(emptyValueReplacement(e.getKey()));
            } else {
                in.close();
                // Setting closed makes every later call a no-op, so hasNext then reports false.
                closed = true;
            }
        } catch (IOException ioe) {
            throw new CompletionException(ioe);
        }
    }

    /**
     * @return An empty Set if no column names are missing,
     *         otherwise a set of those names that are not in the KeyValueStream,
     *         definitely not an empty Set.
     */
    public Set<String> absentColumns(Collection<String> required) {
        Set<String> keys = keys();
        if (keys.containsAll(required))
            return Collections.emptySet();
        else {
            // Copying required leaves the caller's collection unchanged while the present keys are
            // removed.
            HashSet<String> deficient = new HashSet<String>(required);
            deficient.removeAll(keys);
            return deficient;
        }
    }

    public Set<String> absentColumns(String[] requierd) {
        ArrayList<String> asList = new ArrayList<String>(requierd.length);
        for (String elem : requierd) {
            asList.add(elem);
        }
        return absentColumns(asList);
    }

    public Map<String, List<String>> readStream(Set<String> requiredColumns,
                                                Fun<Map<String, String>, Boolean> valid) {
        try {
            // Get the deficient column set to check that all the required columns are present
            Set<String> deficient = absentColumns(requiredColumns);
            // Missing names are sorted through TreeSet so the message is stable, e.g. "Missing
            // column(s) [id, name] in file/data/x.tsv".
            if (!deficient.isEmpty())
                throw new CompletionException("Missing column(s) " + new TreeSet(deficient) +
                        " in " + sourceId);
            return gatherColumns(requiredColumns, valid);
        }
        finally {
            // Closing in finally releases the reader even when the column check throws, and the
            // stream cannot be read again afterwards.
            close();
        }
    }

    protected Map<String, List<String>> gatherColumns(Set<String> requiredColumns,
                                                      Fun<Map<String, String>, Boolean> valid) {
        // One list per required column; row i of every list comes from the same accepted line, so
        // all lists have equal length.
        Map<String, List<String>> columns = new HashMap<String, List<String>>(2 * requiredColumns.size());
        for (String s : requiredColumns) {
            columns.put(s, new ArrayList<String>(2000));
        }
        //
        // read in sequence entries and put data from them into the columns
        //
        for (Map<String, String> entry : this) {
            //
            // only entries passing the validity test are imported
            //
            if (valid.eval(entry)) {
                for (String s : requiredColumns) {
                    String value = entry.get(s);
                    columns.get(s).add(value);
                }
            } else {
                //
                // entries failing the test are printed so they can be examined later
                //
                Map requMap = Maps.subMap(entry, requiredColumns);
                // Rejected rows are reported with only their required columns and the current line
                // and source, then dropped.
                System.err.println("dropping from " + fileLineInfo() + " entry:" + requMap);
            }
        }
        return columns;
    }

    /**
     * The value that an empty cell of the column reads as; empty by default.
     */
    protected String emptyValueReplacement(String column) {
        return "";
    }

    protected String[] split(String s) {
        // A null line splits to no fields.
        if (s == null)
            return new String[0];

        return StringUtil.split(s, delimiter);
    }

    public Iterator<Map<String, String>> iterator() {
        return new LocalIterator();
    }

    public int currentLineNumber() {
        return in.getLineNumber();
    }

    public String getSource() {
        return sourceId;
    }

    public String getPosition() {
        return "at line " + in.getLineNumber();
    }

    public double getProgress() {
        // For files this ranges from 0 to about 1; e.g. 500 characters read of a 1000-byte file
        // gives 0.5.
        return bytesRead / fileSize;
    }

    private class LocalIterator implements Iterator<Map<String, String>> {

        public boolean hasNext() {
            if (next == null)
                getNext();

            return next != null;
        }

        public Map<String, String> next() {
            // Fetches first in case hasNext was not called, then hands over the pending row and
            // clears it; after end of input it returns null rather than throwing.
            getNext();
            Map<String, String> result = next;
            next = null;
            return result;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    public String fileLineInfo() {
        return "at line " + currentLineNumber() + " of " + sourceId;
    }
}

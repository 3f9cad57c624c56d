/*
 * Iterates over lines of delimited text, tab by default, as String arrays. `parseHeader` builds a
 * column-name-to-position map, `setColumnMapping` picks wanted columns by name, and each row is
 * then returned in the requested order. `hasNext` and `next` share a one-line lookahead guarded by
 * `ready`, and the reader is closed when input ends. The setters return this so they can be
 * chained before reading.
 */
package legacy.bd.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import legacy.bd.util.CompletionException;
import legacy.bd.util.Maps;
import legacy.bd.util.StringUtil;

public class DelimitedStringArrayInputStream implements StringArrayInputStream, Iterable<String[]> {
    public static final String DEFAULT_COMMENT = "#";
    private File file;
    private boolean excludeComments;
    private LineNumberReader in;
    private boolean streamClosed;
    private Map<String, Integer> indexMap;
    /**
     * When a column mapping exists, this array is refilled in place for every row, so callers that
     * keep rows must copy them.
     */
    private String[] next;
    /**
     * `indexes` maps each output slot to a field position, either in the full line or, on the
     * sparse path, in `orderedIndexes`.
     */
    private int[] indexes, orderedIndexes;
    private boolean trimWhiteSpaces;
    private char del = '\t';
    private String commentStartsWith = DEFAULT_COMMENT;
    private boolean ready;

    public DelimitedStringArrayInputStream(File file) {
        this(file, null);
    }

    public DelimitedStringArrayInputStream(Reader reader) {
        this(reader, null);
    }

    public DelimitedStringArrayInputStream(Reader reader, int[] orderedColumns) {
        init(reader, orderedColumns);
    }

    public DelimitedStringArrayInputStream(File file, int[] orderedColumns) {
        this.file = file;
        try {
            init(new FileReader(file), orderedColumns);
        } catch (FileNotFoundException fnf) {
            throw new CompletionException("File not found: " + file.getPath());
        }
    }

    public DelimitedStringArrayInputStream setDelimiter(char delimiter) {
        del = delimiter;
        return this;
    }

    public DelimitedStringArrayInputStream setCommentStartsWith(String startsWith) {
        commentStartsWith = startsWith;
        // A null or empty prefix is rejected, because `startsWith` needs a real prefix.
        if(startsWith == null || startsWith.isEmpty())
            throw new UnsupportedOperationException("Invalid Comment Indicator.");

        return this;
    }

    public DelimitedStringArrayInputStream setExcludeRemarks(boolean exclude) {
        excludeComments = exclude;
        return this;
    }

    public DelimitedStringArrayInputStream setTrimWhiteSpaces(boolean trim) {
        trimWhiteSpaces = trim;
        return this;
    }

    private void init(Reader reader, int[] orderedColumns) {
        in = new LineNumberReader(reader);
        indexes = orderedColumns;
        if (indexes != null) {
            configureForNeededOnly();
            next = new String[indexes.length];
        }
    }

    /**
     * Consumes lines up to and including the first one starting with the prefix, returns it, and
     * returns null at end of input.
     */
    public String toAfterString(String lineStarts) {
        String line = readLine();
        while (line != null && !line.startsWith(lineStarts))
            line = readLine();
        return line;
    }

    public void parseHeader(String headerStarts) {
        final String line;
        String l = readLine();
        // A null `headerStarts` takes the first line that is not skipped as the header.
        while (l != null && headerStarts != null && !l.startsWith(headerStarts))
            l = readLine();
        if (l != null)
            line = l;
        else
            throw new CompletionException("End of file reached while looking for header of file " + (file == null ? "" : file.getPath()));
        // The header is split by `TabbedIO.split`, and each name maps to its field position.
        indexMap = Maps.indexMap(TabbedIO.split(line));
    }

    private String readLine() {
        try {
            String line = in.readLine();
            // Comment skipping also applies to the header and marker searches, not only to data
            // rows.
            while (line != null && excludeComments && line.startsWith(commentStartsWith)) {
                line = in.readLine();
            }
            return line;
        } catch (IOException ioe) {
            throw new CompletionException(ioe);
        }
    }

    public boolean hasColumn(String col) {
        // Requires `parseHeader` to have run, since `indexMap` is built there.
        return indexMap.keySet().contains(col);
    }

    public boolean hasColumnIgnorCase(String col) {
        for (String head : indexMap.keySet())
            if (col.equalsIgnoreCase(head))
                return true;
        return false;
    }

    //when only a few columns are needed, parse just those fields in sorted order and remap
    private void configureForNeededOnly() {
        // Applies when fewer than three quarters of the header's columns are wanted. For example,
        // with 8 columns and 5 wanted, 5 < 6. It needs indexMap, so it applies only after parseHeader.
        // orderedIndexes holds the sorted wanted fields, and indexes is remapped to positions
        // within it. Duplicates among the wanted indexes break the remapping.
        if (indexMap != null && indexes.length < 3 * indexMap.size() / 4) {
            orderedIndexes = indexes.clone();
            Arrays.sort(orderedIndexes);
            int[] combinedIndexes = new int[indexes.length];
            for (int i = 0; i < indexes.length; ++i)
                combinedIndexes[i] = Arrays.binarySearch(orderedIndexes, indexes[i]);
            indexes = combinedIndexes;
        }

    }

    /**
     * Names missing from the header are returned, and their slots keep index 0, so they receive
     * the first field. For example, header a,b,c with request [c,x] gives indexes [2,0] and
     * returns [x]. Returns null when every name is found.
     */
    public List<String> setColumnMapping(String[] columnNames) {
        ArrayList<String> result = null;
        indexes = new int[columnNames.length];
        for (int i = 0; i < columnNames.length; ++i) {
            Integer pos = indexMap.get(columnNames[i]);
            if (pos == null) {
                if (result == null)
                    result = new ArrayList<String>(columnNames.length);
                result.add(columnNames[i]);
            } else
                indexes[i] = pos;
        }
        configureForNeededOnly();
        next = new String[columnNames.length];
        return result;
    }

    public void close() {
        try {
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public File file() {
        return file;
    }

    public int getLineNumber() {
        return in.getLineNumber();
    }

    /**
     * Does nothing while a row is already buffered or after end of input, so repeated `hasNext`
     * calls do not skip lines.
     */
    private void getNext() {
        if (ready || streamClosed)
            return;
        try {
            String line = readLine();
            if (line != null) {
                String[] elems = null;
                // The full split is used unless the sparse path is set up, in which case only the
                // sorted wanted fields are extracted.
                if (orderedIndexes == null)
                    elems = StringUtil.splitNoCopy(line, del, trimWhiteSpaces);
                else
                    elems = StringUtil.selectedFieldsOnly(line, del, orderedIndexes, false);

                if (indexes != null) {
                    for (int i = 0; i < indexes.length; ++i)
                        next[i] = elems[indexes[i]];
                } else {
                    next = elems;
                }
                ready = true;
            } else {
                // End of input closes the reader here, so the caller need not.
                in.close();
                streamClosed = true;
            }
        } catch (IOException ioe) {
            throw new CompletionException(ioe);
        }
    }

    public boolean hasNext() {
        if (!ready) getNext();
        return ready;
    }

    public String[] next() {
        getNext();
        if (ready) {
            ready = false;
            return next;
        }
        // Returns null at the end instead of throwing NoSuchElementException.
        return null;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns itself, so only one pass over the input is possible.
     */
    public Iterator<String[]> iterator() {
        return this;
    }
}

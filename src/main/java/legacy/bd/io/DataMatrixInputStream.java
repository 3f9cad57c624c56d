/*
 * Reads the binary matrix format. The constructor consumes the header, then each `readRow` reads a
 * row name and one double per column until end of file. `readAll` wraps the whole sequence and
 * closes the stream. Names pass through a SmallSet, so a name equal to one of the supplied
 * available names is returned as that existing instance. IOExceptions surface as
 * CompletionException.
 */
package legacy.bd.io;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;
import legacy.bd.util.SmallSet;
import legacy.bd.util.Triple;

//SPECIFICATION
//First the number of columns is read (as an int) then that many column names are read.  Then rowNames and rows of data are read.
public class DataMatrixInputStream {
    private List<String> columnNames;
    private DataInputStream in;
    private SmallSet<String> cachedNames;

    public DataMatrixInputStream(File f, Set<String> availableNames) {
        try {
            this.cachedNames = new SmallSet<String>(availableNames);
            this.in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
            int columnCount = in.readInt();
            columnNames = new ArrayList<String>(columnCount);
            for (int i = 0; i < columnCount; ++i)
                columnNames.add(fromCache(in.readUTF()));
        } catch (IOException ioe) {
            throw new CompletionException(ioe);
        }
    }

    //returns a MODIFIABLE list.
    public List<String> columnNames() {
        return columnNames;
    }

    /**
     * Returns the equal instance held in the set when there is one, otherwise the string as read.
     */
    private String fromCache(String s) {
        if (cachedNames == null) return s;
        String c = cachedNames.getEquivalent(s);
        if (c == null) return s;
        return c;
    }

    public static Triple<List<String>, List<String>, double[][]> readAll(File f, Set<String> names) {
        DataMatrixInputStream reader = new DataMatrixInputStream(f, names);
        // Copies the names because `columnNames()` hands out the internal modifiable list.
        List<String> columnNames = new ArrayList<String>(reader.columnNames());
        Pair<List<String>, List<double[]>> rvs = reader.readRows(null);
        reader.close();
        double[][] values = rvs.second.toArray(new double[rvs.second.size()][]);
        return Triple.create(rvs.first, columnNames, values);
    }

    public Pair<List<String>, List<double[]>> readRows(int[] selectedColumnInds) {
        List<String> rowNames = new ArrayList<String>();
        List<double[]> rowValues = new ArrayList<double[]>();
        Pair<String, double[]> row = readRow(selectedColumnInds);
        while (row != null) {
            rowNames.add(row.first);
            rowValues.add(row.second);
            row = readRow(selectedColumnInds);
        }
        return Pair.create(rowNames, rowValues);
    }

    public Pair<String, double[]> readRow() {
        return readRow(null);
    }

    public Pair<String, double[]> readRow(int[] selectedColumnInds) {
        try {
            String n;
            try {
                // Only an end of file at a row name counts as a clean finish. One hit while
                // reading the doubles is an IOException and becomes a CompletionException.
                n = fromCache(in.readUTF());
            } catch (EOFException eofe) {
                return null;
            }
            // Every column is read even when a selection is given, so the stream stays aligned at
            // the start of the next row.
            double[] vals = new double[this.columnNames.size()];
            for (int i = 0; i < vals.length; ++i)
                vals[i] = in.readDouble();
            if (selectedColumnInds == null) return Pair.create(n, vals);
            double[] result = new double[selectedColumnInds.length];
            // For example, with 4 columns and selection {3, 0}, the result is {vals[3], vals[0]}.
            // An index outside 0..3 throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < result.length; ++i)
                result[i] = vals[selectedColumnInds[i]];
            return Pair.create(n, result);
        } catch (IOException ioe) {
            throw new CompletionException(ioe);
        }
    }

    public void close() {
        try {
            in.close();
        } catch (IOException ioe) {
            throw new CompletionException(ioe);
        }
    }
}

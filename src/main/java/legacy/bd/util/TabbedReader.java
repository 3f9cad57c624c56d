package legacy.bd.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import legacy.bd.io.TabbedIO;

/**
 * Reads tab-delimited text a line at a time, each line split into its fields.
 */
public class TabbedReader {

    private final BufferedReader in;

    /**
     * An existing BufferedReader is reused as is, keeping whatever it has already buffered.
     */
    public TabbedReader(Reader reader) {
        in = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
    }

    /**
     * The fields of the next line, or null at the end of the input.
     */
    public String[] getLine() throws IOException {
        String line = in.readLine();
        // A blank line still gives a row from TabbedIO.split; only the end of input gives null.
        return line == null ? null : TabbedIO.split(line);
    }

    /**
     * Every line of the input, as rows of fields. The reader is not closed.
     */
    public static String[][] getAll(Reader reader) throws IOException {
        // Reading leaves reader at the end of input.
        TabbedReader r = new TabbedReader(reader);
        List<String[]> rows = new ArrayList<String[]>();
        String[] line;
        while ((line = r.getLine()) != null)
            rows.add(line);
        return rows.toArray(new String[rows.size()][]);
    }

    public static String[][] getAll(String path) throws IOException {
        // Closed in the finally block even when reading fails. FileReader uses the platform
        // default charset.
        Reader reader = new FileReader(path);
        try {
            return getAll(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * The file by columns: result[i][j] is field i of line j. Lines shorter than the longest give
     * empty strings.
     */
    public static String[][] getAllByColumns(String path) throws IOException {
        String[][] rows = getAll(path);
        int cols = 0;
        for (String[] row : rows)
            cols = Math.max(cols, row.length);
        // E.g. rows of 2 and 3 fields give 3 columns, and the shorter row's third entry is "". An
        // empty file gives no columns.
        String[][] result = new String[cols][rows.length];
        for (int j = 0; j < rows.length; j++)
            for (int i = 0; i < cols; i++)
                result[i][j] = i < rows[j].length ? rows[j][i] : "";
        return result;
    }
}

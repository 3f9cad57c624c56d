/*
 * Writes an int column count and the column names with `writeUTF`, then each row as a name
 * followed by one double per column. Output is buffered, so `close` must be called for the data to
 * reach the file.
 */
package legacy.bd.io;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import legacy.bd.util.CompletionException;

//Writes the binary matrix format read by DataMatrixInputStream.
public class DataMatrixOutputStream {
    private DataOutputStream out;
    private int columnCount, rowCount;

    public DataMatrixOutputStream(File f, List<String> columns) throws IOException {
        this(new FileOutputStream(f), columns.toArray(new String[0]));
    }

    public DataMatrixOutputStream(FileOutputStream stream, String... columns) throws IOException {
        this.out = new DataOutputStream(new BufferedOutputStream(stream));
        this.columnCount = columns.length;
        out.writeInt(columns.length);
        for (String c : columns)
            out.writeUTF(c);
    }

    public void write(String rowName, double... values) throws IOException {
        // Each row must carry exactly one value per header column, so readers can rely on a fixed
        // row width.
        if (values.length != columnCount) throw new IllegalArgumentException();
        out.writeUTF(rowName);
        for (double v : values)
            out.writeDouble(v);
        // Counts only rows that passed the width check and were written.
        ++rowCount;
    }

    public int columnCount() {
        return columnCount;
    }

    public int rowCount() {
        return rowCount;
    }

    public void close() {
        try {
            out.close();
            out = null;
        } catch (IOException ioe) {
            throw new CompletionException(ioe);
        }
    }
}

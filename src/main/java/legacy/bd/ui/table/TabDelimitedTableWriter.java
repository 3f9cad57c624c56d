package legacy.bd.ui.table;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * Writes a table as tab-delimited text: an optional header, a line of column names, then one line
 * per row. Values of a class with a formatter are written with its format string; arrays are
 * written comma-separated; a null is written as an empty field.
 */
public class TabDelimitedTableWriter {
    private String header;
    /**
     * Looked up by the value's exact class, so a formatter for Number is not used for a Double.
     */
    private Map<Class, String> formatters = new HashMap<Class, String>();

    /**
     * Text written before the column names.
     */
    public void setHeader(String header) {
        this.header = header;
    }

    /**
     * Writes values of the class with the format (as String.format takes it).
     */
    public void addFormatter(Class type, String format) {
        formatters.put(type, format);
    }

    /**
     * Writes all columns and rows of the model, in model order.
     */
    public void write(File file, TableModel model) throws IOException {
        int[] columns = new int[model.getColumnCount()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = i;
        }
        PrintWriter out = open(file);
        try {
            writeColumnNames(out, model, columns);
            for (int row = 0; row < model.getRowCount(); row++) {
                writeRow(out, model, row, columns);
            }
        } finally {
            close(out, file);
        }
    }

    /**
     * Writes what the table shows: its visible columns and its rows, in view order.
     */
    public void write(File file, JXTable table) throws IOException {
        // Only visible columns are counted, and getColumnExt takes view indexes. Hidden columns
        // are therefore skipped and the view order is kept.
        int count = table.getColumnCount(false);
        int[] columns = new int[count];
        for (int i = 0; i < count; i++) {
            TableColumnExt col = table.getColumnExt(i);
            columns[i] = col.getModelIndex();
        }
        TableModel model = table.getModel();
        PrintWriter out = open(file);
        try {
            writeColumnNames(out, model, columns);
            for (int row = 0; row < table.getRowCount(); row++) {
                // Rows are taken in view order and turned into model rows, so rows filtered out
                // are not written.
                writeRow(out, model, table.convertRowIndexToModel(row), columns);
            }
        } finally {
            close(out, file);
        }
    }

    private PrintWriter open(File file) throws IOException {
        // FileWriter replaces an existing file and uses the platform's default encoding.
        PrintWriter out = new PrintWriter(new FileWriter(file));
        if (header != null) {
            out.println(header);
        }
        return out;
    }

    private void close(PrintWriter out, File file) throws IOException {
        // PrintWriter swallows IOExceptions. checkError after close reports any failure, including
        // one while flushing on close.
        out.close();
        if (out.checkError()) {
            throw new IOException("Writing " + file + " failed");
        }
    }

    private void writeColumnNames(PrintWriter out, TableModel model, int[] columns) {
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                out.print('\t');
            }
            // Names are cleaned like values, so they cannot break the line.
            out.print(clean(model.getColumnName(columns[i])));
        }
        out.println();
    }

    private void writeRow(PrintWriter out, TableModel model, int row, int[] columns) {
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                out.print('\t');
            }
            out.print(format(model.getValueAt(row, columns[i])));
        }
        out.println();
    }

    private String format(Object value) {
        if (value == null) {
            // A null and an empty string are written alike.
            return "";
        }
        String format = formatters.get(value.getClass());
        if (format != null) {
            // Locale.US keeps a decimal point whatever the platform locale; for example, "%.2f"
            // writes 1.5 as "1.50". The result is not cleaned.
            return String.format(Locale.US, format, value);
        }
        // Only object arrays are joined; primitive arrays such as int[] fall through to toString
        // below. A null element is written as "null".
        if (value instanceof Object[]) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (Object[]) value) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(o);
            }
            return clean(sb.toString());
        }
        return clean(value.toString());
    }

    /**
     * Tabs and line breaks inside a value would break the layout; they become spaces.
     */
    private static String clean(String text) {
        return text.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }
}

package legacy.bd.ui.table;

import java.util.List;

/**
 * A read-only table of numbers: one row per array of values, one named column per position.
 */
public class DoubleTableModel extends ImmutableTableModel {
    private List<String> columnNames;
    private List<double[]> rows;

    public DoubleTableModel(List<String> columnNames, List<double[]> rows) {
        this.columnNames = columnNames;
        // The lists are kept as given, not copied.
        this.rows = rows;
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public String getColumnName(int column) {
        return columnNames.get(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return Double.class;
    }

    public Object getValueAt(int row, int column) {
        // The double is boxed to a Double, matching getColumnClass. A row shorter than the column
        // count throws ArrayIndexOutOfBoundsException.
        return rows.get(row)[column];
    }
}

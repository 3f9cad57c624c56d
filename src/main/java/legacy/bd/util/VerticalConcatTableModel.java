/*
 * Presents several table models as one table whose rows are the first model's rows followed by
 * each next model's. Each row lookup walks the models in order, subtracting each one's row count
 * until the remaining index falls inside one. Column count, names and classes always come from
 * models[0].
 */
package legacy.bd.util;

import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * The rows of several table models one after another. Column names, classes and count come from
 * the first model; the others are expected to have the same columns.
 */
public class VerticalConcatTableModel extends AbstractTableModel {

    private final TableModel[] models;

    /**
     * The array is stored as given, not copied. An empty array makes the column methods throw.
     */
    public VerticalConcatTableModel(TableModel... models) {
        this.models = models;
    }

    /**
     * Summed afresh on each call, so it reflects the inner models' current sizes.
     */
    public int getRowCount() {
        int result = 0;
        for (TableModel m : models)
            result += m.getRowCount();
        return result;
    }

    public int getColumnCount() {
        return models[0].getColumnCount();
    }

    public String getColumnName(int col) {
        return models[0].getColumnName(col);
    }

    public Class<?> getColumnClass(int col) {
        return models[0].getColumnClass(col);
    }

    public boolean isCellEditable(int row, int col) {
        for (TableModel m : models) {
            if (row < m.getRowCount())
                return m.isCellEditable(row, col);
            row -= m.getRowCount();
        }
        throw new IndexOutOfBoundsException("Row out of range");
    }

    /**
     * Example: with models of 3 and 5 rows, row 4 skips the first (4 ≥ 3, leaving 1) and reads row
     * 1 of the second. A negative row goes to the first model unchanged.
     */
    public Object getValueAt(int row, int col) {
        for (TableModel m : models) {
            if (row < m.getRowCount())
                return m.getValueAt(row, col);
            row -= m.getRowCount();
        }
        // Reached when row is at least the total row count.
        throw new IndexOutOfBoundsException("Row out of range");
    }

    public void setValueAt(Object value, int row, int col) {
        for (TableModel m : models) {
            if (row < m.getRowCount()) {
                m.setValueAt(value, row, col);
                // Notifies this model's own listeners with a whole-table change. The inner model's
                // events are not relayed, as no listener is registered on it here.
                fireTableDataChanged();
                return;
            }
            row -= m.getRowCount();
        }
        throw new IndexOutOfBoundsException("Row out of range");
    }

    /**
     * Removes every listener registered on this model.
     */
    public void clearListeners() {
        // getTableModelListeners returns an array, so removing listeners inside the loop doesn't
        // disturb the iteration.
        for (TableModelListener l : getTableModelListeners())
            removeTableModelListener(l);
    }
}

/*
 * Joins two models side by side. Columns below the left model's column count go to the left model;
 * the rest go to the right model, shifted down by that count. Every event from either model is
 * passed on as a structure change for header events, or as a full data change otherwise, because
 * the event's indices belong to its source. The left column count is read again on each call, so
 * it follows structural changes.
 */
package legacy.bd.ui.table;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * The columns of one table model followed by those of another, row by row. The row count is the
 * left model's; the right one is expected to have as many rows.
 */
public class HorizontalConcatTableModel extends AbstractTableModel {
    private TableModel left;
    private TableModel right;

    public HorizontalConcatTableModel(TableModel left, TableModel right) {
        this.left = left;
        this.right = right;
        // One listener serves both models, and the event's source is not looked at.
        TableModelListener listener = new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    fireTableStructureChanged();
                } else {
                    fireTableDataChanged();
                }
            }
        };
        left.addTableModelListener(listener);
        right.addTableModelListener(listener);
    }

    public int getRowCount() {
        return left.getRowCount();
    }

    public int getColumnCount() {
        return left.getColumnCount() + right.getColumnCount();
    }

    @Override
    public String getColumnName(int col) {
        int n = left.getColumnCount();
        // Example: with 3 left columns, column 4 maps to right column 1, and column 2 stays left
        // column 2.
        return col < n ? left.getColumnName(col) : right.getColumnName(col - n);
    }

    @Override
    public Class<?> getColumnClass(int col) {
        int n = left.getColumnCount();
        return col < n ? left.getColumnClass(col) : right.getColumnClass(col - n);
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        int n = left.getColumnCount();
        return col < n ? left.isCellEditable(row, col) : right.isCellEditable(row, col - n);
    }

    public Object getValueAt(int row, int col) {
        int n = left.getColumnCount();
        return col < n ? left.getValueAt(row, col) : right.getValueAt(row, col - n);
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        int n = left.getColumnCount();
        if (col < n) {
            left.setValueAt(value, row, col);
        } else {
            right.setValueAt(value, row, col - n);
        }
    }
}

/*
 * Shows only the rows of another model whose value in one fixed column equals a fixed value (null
 * matches null), with all columns unchanged. The list of matching rows is built lazily by rows()
 * and dropped on every event from the model. Each event is then passed on as a structure change or
 * a full data change, because its row numbers are the model's.
 */
package legacy.bd.ui.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * The rows of a table model whose value in one column equals a given value, in their order.
 */
public class FilteredTableModel extends AbstractTableModel {
    private TableModel model;
    private int column;
    private Object value;
    private List<Integer> rows;

    public FilteredTableModel(TableModel model, int column, Object value) {
        this.model = model;
        this.column = column;
        this.value = value;
        model.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                rows = null;
                if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    fireTableStructureChanged();
                } else {
                    fireTableDataChanged();
                }
            }
        });
    }

    private List<Integer> rows() {
        if (rows == null) {
            rows = new ArrayList<Integer>();
            for (int row = 0; row < model.getRowCount(); row++) {
                Object v = model.getValueAt(row, column);
                // Example: with x, y, x in the column and value x, rows becomes [0, 2], so row 1
                // here reads model row 2.
                if (value == null ? v == null : value.equals(v)) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    public int getRowCount() {
        return rows().size();
    }

    public int getColumnCount() {
        return model.getColumnCount();
    }

    @Override
    public String getColumnName(int col) {
        return model.getColumnName(col);
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return model.getColumnClass(col);
    }

    public Object getValueAt(int row, int col) {
        return model.getValueAt(rows().get(row), col);
    }
}

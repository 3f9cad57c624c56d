/*
 * Shows some of another model's columns, in model order, as chosen by the subclass through
 * showColumns, with the model's rows unchanged. The index map is built lazily on first use and
 * dropped when the model reports a header change, so the choice is made again for the new
 * structure. Every name, class, edit and cell call goes to the model at the mapped column.
 */
package legacy.bd.ui.table;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * The columns of a table model that showColumns keeps, in their order. The choice is made again
 * whenever the columns of the model change.
 */
public abstract class FilteredColumnTableModel extends AbstractTableModel {
    private TableModel model;
    /**
     * Model column index for each shown column, or null until columns() builds it again.
     */
    private int[] columns;

    public FilteredColumnTableModel(TableModel model) {
        this.model = model;
        model.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    columns = null;
                    fireTableStructureChanged();
                } else if (e.getColumn() == TableModelEvent.ALL_COLUMNS) {
                    // A row event for all columns is passed on with the same rows and type, with
                    // this model as the source.
                    fireTableChanged(new TableModelEvent(FilteredColumnTableModel.this,
                        e.getFirstRow(), e.getLastRow(), TableModelEvent.ALL_COLUMNS, e.getType()));
                } else {
                    // The event's column is a model index, not this model's index, so the whole
                    // data is reported changed instead.
                    fireTableDataChanged();
                }
            }
        });
    }

    /**
     * For each column of the model, whether it is shown.
     */
    protected abstract boolean[] showColumns(TableModel model);

    private int[] columns() {
        if (columns == null) {
            boolean[] show = showColumns(model);
            int count = 0;
            for (boolean b : show) {
                count += b ? 1 : 0;
            }
            columns = new int[count];
            int j = 0;
            // Example: show {true, false, true} counts 2 and gives columns {0, 2}, so column 1
            // here reads model column 2.
            for (int i = 0; i < show.length; i++) {
                if (show[i]) {
                    columns[j++] = i;
                }
            }
        }
        return columns;
    }

    public int getRowCount() {
        return model.getRowCount();
    }

    public int getColumnCount() {
        return columns().length;
    }

    @Override
    public String getColumnName(int col) {
        return model.getColumnName(columns()[col]);
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return model.getColumnClass(columns()[col]);
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return model.isCellEditable(row, columns()[col]);
    }

    public Object getValueAt(int row, int col) {
        return model.getValueAt(row, columns()[col]);
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        model.setValueAt(value, row, columns()[col]);
    }
}

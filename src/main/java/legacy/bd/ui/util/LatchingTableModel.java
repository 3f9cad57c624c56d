/*
 * Wraps another table model with a snapshot of its cell values, cell editability, column classes
 * and column names, and answers every read from that snapshot. On each change event from the
 * wrapped model the whole snapshot is rebuilt, and the event is re-fired with this model as
 * source, keeping the same rows, column and type. Writes go straight to the wrapped model and
 * become visible here only when that model fires its change.
 */
package legacy.bd.ui.util;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * A table model that caches all of the data in an underlying table model.
 */

public class LatchingTableModel extends AbstractTableModel{

    private TableModel underlying;

    private Object[][] values;

    private boolean[][] isEditable;

    private Class[] columnTypes;

    private String[] columnNames;


    public LatchingTableModel(TableModel tm){
        underlying = tm;
        // The snapshot is rebuilt before firing so that listeners of this model read the new data.
        underlying.addTableModelListener(new TableModelListener(){
            public void tableChanged(TableModelEvent e) {
                refreshData();
                fireTableChanged(new TableModelEvent(LatchingTableModel.this,
                        e.getFirstRow(), e.getLastRow(), e.getColumn(),
                        e.getType()));
            }
        });
        refreshData();
    }


    /**
     * Rebuilds all arrays from scratch, so each change costs rows times columns reads of the
     * wrapped model; with zero rows the column arrays still hold the column count, which
     * getColumnCount relies on.
     */
    private void refreshData(){
        int rows = underlying.getRowCount();
        int cols = underlying.getColumnCount();
        values = new Object[rows][cols];
        isEditable = new boolean[rows][cols];
        columnTypes = new Class[cols];
        columnNames = new String[cols];
        for(int row = 0; row < rows; row++){
            for(int col = 0; col < cols; col++){
                values[row][col] = underlying.getValueAt(row, col);
                isEditable[row][col] = underlying.isCellEditable(row, col);
            }
        }
        for(int col = 0; col < cols; col++){
            columnTypes[col] = underlying.getColumnClass(col);
            columnNames[col] = underlying.getColumnName(col);
        }

    }


    @Override
    public Object getValueAt(int row, int col) {
        return values[row][col];
    }


    @Override
    public int getColumnCount(){
        return columnTypes.length;
    }


    @Override
    public int getRowCount(){
        return values.length;
    }

    @Override
    public Class getColumnClass(int col){
        return columnTypes[col];
    }


    @Override
    public String getColumnName(int col){
            return columnNames[col];
    }


    @Override
    public boolean isCellEditable(int row, int col){
        return isEditable[row][col];
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        underlying.setValueAt(value, row, col);
    }



}

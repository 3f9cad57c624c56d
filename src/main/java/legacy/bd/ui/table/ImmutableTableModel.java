package legacy.bd.ui.table;

import javax.swing.table.AbstractTableModel;

/**
 * Base of table models whose cells cannot be changed.
 */
public abstract class ImmutableTableModel extends AbstractTableModel {

    /**
     * Final, so no subclass can make a cell editable.
     */
    @Override
    public final boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public final void setValueAt(Object value, int row, int column) {
        // Writes throw instead of being ignored.
        throw new UnsupportedOperationException("The table cannot be changed");
    }
}

package legacy.bd.ui.table;

import javax.swing.table.TableModel;

/**
 * A table model of parameters whose cells may be restricted to a fixed set of values, and which
 * can be shown read-only.
 */
public interface ParamValuesTableModel extends TableModel {

    /**
     * The values the cell may take, or null when it is not restricted.
     */
    Object[] getRestrictedValues(int row, int column);

    /**
     * When true, ParamValues reports no cell as editable.
     */
    boolean isViewMode();

    void setViewMode(boolean viewMode);
}

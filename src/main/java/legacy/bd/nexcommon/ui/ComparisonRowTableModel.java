package legacy.bd.nexcommon.ui;

import javax.swing.table.TableModel;

import legacy.bd.nexcommon.data.Comparison;

/**
 * A table model whose rows are comparisons.
 */
public interface ComparisonRowTableModel extends TableModel {

    /* Common constants for a comparison table model */
    public static final String COMPARISON_HEADER = "Comparison";

    /**
     * @param index the index to query
     * @return the comparison object at the specified row index
     */
    public Comparison getComparisonAt(int index);

    /**
     * Refreshes the table model
     */
    public void fireTableDataChanged();
}

/*
 * Shows a list of enrichment entries as a read-only Swing table of seven columns, one row per
 * entry in list order. getColumnClass and getValueAt switch on the same column constants, which
 * must stay in step with the order of columnNames; the primary factor value of an entry is not
 * shown as a column.
 */
package legacy.bd.nexcommon.enrichment;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class FactorEnrichmentClusterModel extends AbstractTableModel {
    private static final int FACTOR_COL = 0;
    private static final int FACTOR_VALUE_COL = 1;
    private static final int NUM_IN_COL = 2;
    private static final int NUM_OVERALL_COL = 3;
    private static final int PERCENT_IN_COL = 4;
    private static final int PERCENT_OVERALL_COL = 5;
    private static final int PVALUE_COL = 6;

    /**
     * Equals the header of the p-value column, the last entry of columnNames.
     */
    public static final String PVALUE = "P-Value";

    private static final String[] columnNames = {
            "Factor",
            "Factor Value",
            "No. in Factor Group",
            "No. in Selected Samples",
            "% in Factor Group",
            "% in Selected Samples",
            "P-Value"};


    private List<FactorEnrichmentClusterEntry> entries;


    public FactorEnrichmentClusterModel(List<FactorEnrichmentClusterEntry> entries) {
        // The list is held by reference, so rows follow its current content; it must not be null,
        // as getRowCount calls size on it.
        this.entries = entries;
    }

    @Override
    public int getRowCount() {
        return entries.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }

    @Override
    public Class getColumnClass(int columnIndex) {
        // Integer and Double classes let a JTable sort and render counts, percentages and p-values
        // as numbers; an index outside 0 to 6 throws IllegalArgumentException.
        switch (columnIndex) {
            case FACTOR_COL:
                return String.class;
            case FACTOR_VALUE_COL:
                return String.class;
            case NUM_IN_COL:
                return Integer.class;
            case NUM_OVERALL_COL:
                return Integer.class;
            case PERCENT_IN_COL:
                return Double.class;
            case PERCENT_OVERALL_COL:
                return Double.class;
            case PVALUE_COL:
                return Double.class;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        FactorEnrichmentClusterEntry e = entries.get(rowIndex);
        // Counts and percentages are autoboxed to Integer and Double, matching getColumnClass, and
        // the percentages are computed on each call rather than stored.
        switch (columnIndex) {
            case FACTOR_COL:
                return e.efactor;
            case FACTOR_VALUE_COL:
                return e.efactorValue;
            case NUM_IN_COL:
                return e.inCluster;
            case NUM_OVERALL_COL:
                return e.inTotal;
            case PERCENT_IN_COL:
                return e.percentIn();
            case PERCENT_OVERALL_COL:
                return e.percentOverall();
            case PVALUE_COL:
                return e.pvalue;
        }
        throw new IllegalArgumentException();
    }
}

package legacy.bd.nexcommon.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import legacy.bd.math.EnrichmentAnalysis;
import legacy.bd.math.MultipleTestCorrection;

/**
 * A table model intended for viewing work flow based
 * statistical methods like enrichment analysis
 */
public class EnrichmentTableModel extends AbstractTableModel {
    /* Constants */
    private static final int TERM = 0;
    /**
     * Public so that callers can sort or render the P-Value column by index; the other column
     * indexes stay private.
     */
    public static final int PVALUE = 1;
    private static final int QBOUND = 2;
    private static final int PRESENT = 3;
    private static final int TOTAL = 4;

    /* Data members */
    private Map<String, EnrichmentAnalysis.Result> values;
    private List<String> keys;
    private double[] qbounds;
    private double selectedFrac;

    /**
     * Create an enrichment table model. The
     * table model will automatically compute q-bounds
     * for the model.
     *
     * @param evalues the values to base the model on
     * @param numberOfTests the total number of tests conducted
     */
    public EnrichmentTableModel(Map<String, EnrichmentAnalysis.Result> evalues, int numberOfTests) {
        // Terms with a present count of zero are dropped from the rows but still count as tests
        // through numberOfTests.
        values = evalues;

        //extract the keys where present counts are not zero
        keys = new ArrayList<String>(values.keySet().size());
        Set<String> candidateKeys = values.keySet();
        for (String s : candidateKeys)
            if (values.get(s).present > 0)
                keys.add(s);

        qbounds = computeQBounds(numberOfTests);
    }

    /**
     * Benjamini-Hochberg needs the total number of tests. Tests without a row are padded with p =
     * 1.0 so they add to m without being significant. For example, 3 rows and numberOfTests = 10
     * give 3 real p-values plus 7 ones.
     */
    private double[] computeQBounds(int numberOfTests) {
        //extract all the p-values
        double[] pvalues = new double[numberOfTests];

        //set all pvalues to 1.0
        Arrays.fill(pvalues, 1.0);
        
        //override values of selected elements
        for (int i = 0; i < keys.size(); i++)
            pvalues[i] = values.get(keys.get(i)).pvalue;

        //compute the q-value bounds for the p-values
        double[] qvs = MultipleTestCorrection.benjaminiHochberg(pvalues);

        //extract only the q-values we need
        double[] result = new double[keys.size()];
        // The first keys.size() q-values line up with the rows only if benjaminiHochberg returns
        // values in input order.
        System.arraycopy(qvs, 0, result, 0, result.length);
        return result;
    }


    public int getRowCount() {
        return keys.size();
    }

    public int getColumnCount() {
        return 5;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        String key = keys.get(rowIndex);
        EnrichmentAnalysis.Result result = values.get(key);
        switch (columnIndex) {
            case TERM:
                return key;
            case PVALUE:
                return result.pvalue;
            case QBOUND:
                // Indexed by row, because qbounds was built in the same order as keys.
                return qbounds[rowIndex];
            case PRESENT:
                return result.present;
            case TOTAL:
                return result.totalSize;
            default:
                throw new IllegalStateException();
        }
    }

    public String getColumnName(int column) {
        switch (column) {
            case TERM:
                return "Term";
            case PVALUE:
                return "P-Value";
            case QBOUND:
                return "Q-Bound";
            case PRESENT:
                return "Present";
            case TOTAL:
                return "Total";
            default:
                throw new IllegalStateException();
        }
    }

    public Class getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case TERM:
                return String.class;
            case PVALUE:
                return Double.class;
            case QBOUND:
                return Double.class;
            case PRESENT:
                return Integer.class;
            case TOTAL:
                return Integer.class;
            default:
                throw new IllegalStateException();
        }

    }
}

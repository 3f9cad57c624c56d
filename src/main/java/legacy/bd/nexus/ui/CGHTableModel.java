/*
 * Concatenates the rows of several per-sample call models into one read-only table, with a
 * sample-name column in front. initModel records the first global row of each sample so a table
 * row can be mapped back to its sample and local row. Column names and classes come from
 * callModels[0] alone. Visibility, optional-column and state changes are forwarded to every call
 * model.
 */
package legacy.bd.nexus.ui;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.ui.sampledrilldown.SampleCallModel;
import legacy.bd.ui.table.ColumnVisibilityModel;

/**
 * Table model combining the call tables of several samples.
 * 
 */
public class CGHTableModel extends AbstractTableModel implements
        ColumnVisibilityModel.VisibilityClient {

    /** Samples in display order. */
    public final List<Sample> orderedSamples;

    /** Set of all assigned samples. */
    private Sample[] samples;

    /** Indicies of samples staring rows. */
    private int[] startInds;

    /** Total number of rows. */
    private int rowCnt;

    /**
     * Parallel to orderedSamples: callModels[i] supplies the rows of sample i, so it needs at
     * least as many entries as there are samples.
     */
    private SampleCallModel[] callModels;
    
    private ColumnVisibilityModel colVisibility;

    public CGHTableModel(List<Sample> samples, SampleCallModel[] callModels) {
        orderedSamples = samples;
        this.callModels = callModels;
        // initModel reads both orderedSamples and callModels, so both must be assigned first.
        initModel();
    }

    public void setVisibilityModel(ColumnVisibilityModel vis) {
        colVisibility = vis;
        for (SampleCallModel cm : callModels) {
            cm.setVisibilityModel(colVisibility);
        }
    }

    public ColumnVisibilityModel getVisibilityModel() {
        return colVisibility;
    }

    public void fillOptionalColumns() {
      for (SampleCallModel scm : callModels) {
        scm.fillOptionalColumns();
      }
    }

    public void switchState() {
        for (SampleCallModel scm : callModels) {
            scm.switchState();
        }
        // Fired only after every call model has switched, so the table rebuilds its columns once
        // against the new state.
        fireTableStructureChanged();
    }

    public int getRowCount() {
        return rowCnt;
    }

    public int getColumnCount() {
        // One extra column for the sample name; requires at least one call model.
        return 1 + callModels[0].getColumnCount();
    }

    public String getColumnName(int columnIndex) {
        if (columnIndex == 0) {
            return "Sample";
        }
        return callModels[0].getColumnName(columnIndex - 1);
    }

    /**
     * Linear scan for the last sample whose start row is not past rowInd. With row counts 3, 0, 4
     * the starts are 0, 3, 3: row 2 gives sample 0, row 3 gives sample 2, since the loop keeps the
     * latest equal start and so skips the empty sample.
     */
    private int getSampleIndex(int rowInd) {
        int result = 0;
        for (int i = 1; i < startInds.length; i++) {
            if (startInds[i] > rowInd) {
                break;
            }
            result = i;
        }
        return result;
    }

    public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex == 0) {
            return String.class;
        }
        return callModels[0].getColumnClass(columnIndex - 1);
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        int sampleIndex = getSampleIndex(rowIndex);
        if (columnIndex == 0) {
            return samples[sampleIndex].name();
        }
        // The local row is the global row minus the sample's start; the column shifts by one past
        // the sample column.
        return callModels[sampleIndex].getValueAt(rowIndex
                - startInds[sampleIndex], columnIndex - 1);
    }

    /**
     * Example: row counts 5 and 2 give startInds {0, 5} and rowCnt 7.
     */
    private void initModel() {
        rowCnt = 0;
        samples = new Sample[orderedSamples.size()];
        startInds = new int[orderedSamples.size()];
        for (int i = 0; i < orderedSamples.size(); i++) {
            samples[i] = orderedSamples.get(i);
            startInds[i] = rowCnt;
            rowCnt += callModels[i].getRowCount();
        }
    }

    @Override
    public void setValueAt(final Object aValue, final int rowIndex,
            final int columnIndex) {
        // Matches isCellEditable returning false for every cell.
        throw new UnsupportedOperationException();
    }
}

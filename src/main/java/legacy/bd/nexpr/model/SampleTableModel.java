/*
 * Adapts the sample data model to a Swing table in which each row is a processed sample, taken by
 * its index in the model. Column 0 is a selection checkbox, column 1 is the sample name and
 * columns from 2 on are the model's factors, in model order. Edits go to the Sample objects,
 * factor edits are saved at once, and every selection setter first clears all selections.
 */
package legacy.bd.nexpr.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for tables that contain samples as rows and
 * factors as columns.
 */
public class SampleTableModel extends AbstractTableModel {
    /** index of the sample name column in sample table models */
    public static final int SAMPLE_COL_IND = 1;
    private SampleDataModel model;

    /** Instances should only ever be created by {@link SampleDataModel}
     *
     * @param model the owning data model
     */
    SampleTableModel(SampleDataModel model) {
        this.model = model;
    }

    @Override
    public int getRowCount() {
        return model.getProcessedSampleCount();
    }

    @Override
    public int getColumnCount() {
        // The two fixed columns come before the factors, so with 3 factors there are 5 columns and
        // factor index 0 sits in column 2.
        return 2 + model.getFactorCount();
    }

    @Override
    public String getColumnName(int columnIndex) {
        if (columnIndex == 0) {
            return "";
        }
        if (columnIndex == SAMPLE_COL_IND) {
            return "Sample";
        }
        return model.getFactorAt(columnIndex - 2);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Reporting Boolean for column 0 lets a JTable draw that column as a checkbox.
        return columnIndex == 0 ? Boolean.class : String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Only the name column is read-only, so the checkbox and every factor cell can be edited.
        return column != SAMPLE_COL_IND;
    }

    @Override
    public void setValueAt(Object aValue, int row, int column) {
        if (column == 0) {
            model.getProcessedSampleAt(row).setSelected(
                    Boolean.parseBoolean(aValue.toString()));
            fireTableCellUpdated(row, column);
        } else if (column > 1) {
            model.getProcessedSampleAt(row).setFactorValue(
                    model.getFactorAt(column - 2), aValue.toString());
            // Saving here writes the factors file and the color scheme after every single cell
            // edit.
            model.save();
            fireTableDataChanged();
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (columnIndex == 0) {
            return model.getProcessedSampleAt(rowIndex).isSelected();
        }
        if (columnIndex == SAMPLE_COL_IND) {
            return model.getProcessedSampleAt(rowIndex).name();
        }
        // Returns null, not an exception, for a column beyond the current factor count.
        if (columnIndex > 1 && columnIndex - 2 < model.getFactorCount()) {
            return model.getProcessedSampleAt(rowIndex).getFactorValue(model.getFactorAt(columnIndex - 2));
        }
        return null;
    }

    /** Loads the factors into the underlying data model and notifies listeners */
    public void loadFactors(File file) {
        model.loadFactors(file);
        fireTableStructureChanged();
    }

    public List<Sample> getSelectedSamples() {
        return model.getSelectedSamples();
    }

    public Sample getSample(int i) {
        return model.getProcessedSampleAt(i);
    }

    public List<Sample> getSamples(int[] inds) {
        ArrayList<Sample> result = new ArrayList<Sample>(inds.length);
        for (int ind : inds) {
            result.add(model.getProcessedSampleAt(ind));
        }
        return result;
    }

    public void setSelected(List<String> sampleNames) {
        // unSelectAll marks only processed samples as false; names passed in that are not
        // processed still get a selection entry set to true.
        model.unSelectAll();
        for (String sampleName : sampleNames) {
            model.setSelected(sampleName, true);
        }
        fireTableDataChanged();
    }

    public void setSelected(int[] selRows) {
        model.unSelectAll();
        for (int row : selRows) {
            // Rows are processed-sample indices in model order, so view rows must be mapped to
            // model rows before calling this.
            model.getProcessedSampleAt(row).setSelected(true);
        }
        fireTableDataChanged();
    }

    public boolean isFactor(String name) {
        return model.isFactor(name);
    }

    public void setFactorValue(List<Sample> samples, String factorName, String factorValue) {
        for (Sample sample : samples) {
            sample.setFactorValue(factorName, factorValue);
        }
        // Saves once after all samples are updated rather than once per sample.
        model.save();
        fireTableDataChanged();
    }

}

/*
 * Pairs a sample results matrix with one selection flag per probe row and shows both as a table
 * whose only editable column is the flag. selCnt holds the number of set flags, so the heat map
 * action can be switched without rescanning; setProbeSelections, setSelected and setValueAt each
 * update the flags, then the count, then the action. The constructor selects every probe.
 */
package legacy.bd.nexpr.ui.results;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.table.AbstractTableModel;

import legacy.bd.math.datamatrix.DataMatrix;
import legacy.bd.nexpr.model.Sample;

/**
 * The probes of a sample results matrix: column 0 is the selection flag, column 1 the probe and
 * then one column of values per sample. The heat map action is enabled while a probe is selected.
 */
public class SampleResultsTableModel extends AbstractTableModel
{
    private DataMatrix<String, Sample> srd;
    private Action updateHeatMapAction;
    /**
     * Indexed by model row; setProbeSelections sizes it to srd.rows().
     */
    boolean[] selected;
    /**
     * Number of true entries in selected, kept in step by every method that changes a flag.
     */
    int selCnt;

    public SampleResultsTableModel(DataMatrix<String, Sample> sampleResultsData, Action heatMapAction)
    {
        srd = sampleResultsData;
        updateHeatMapAction = heatMapAction;
        setProbeSelections(true);
    }

    /**
     * Leaves the flags as they are; setProbeSelections sizes them to the new matrix.
     */
    public void setSampleResultsData(DataMatrix<String, Sample> sampleResultsData)
    {
        srd = sampleResultsData;
    }

    /**
     * Selects every probe; with newData the flags are made anew for the current matrix.
     */
    public void setProbeSelections(boolean newData)
    {
        // Old flags are kept only when newData is false and their length still matches the rows,
        // e.g. 200 flags for a 200-row matrix; either way they are all set true.
        if (newData || selected == null || selected.length != srd.rows())
        {
            selected = new boolean[srd.rows()];
        }
        Arrays.fill(selected, true);
        selCnt = selected.length;
        selectionChanged();
    }

    /**
     * Selects exactly the given model rows.
     */
    public void setSelected(int[] rows)
    {
        Arrays.fill(selected, false);
        for (int row : rows)
        {
            selected[row] = true;
        }
        // Counted afresh rather than taken from rows.length, so a row listed twice counts once:
        // {3, 3} gives selCnt 1.
        selCnt = 0;
        for (boolean s : selected)
        {
            if (s) selCnt++;
        }
        selectionChanged();
    }

    /**
     * The selected model rows, in row order.
     */
    public List<Integer> getSelected()
    {
        // selCnt gives the exact final size of the list.
        List<Integer> result = new ArrayList<Integer>(selCnt);
        for (int i = 0; i < selected.length; i++)
        {
            if (selected[i]) result.add(i);
        }
        return result;
    }

    private void selectionChanged()
    {
        // The action is enabled only while at least one probe is selected.
        updateHeatMapAction.setEnabled(selCnt != 0);
        fireTableDataChanged();
    }

    public int getRowCount()
    {
        return srd.rows();
    }

    public int getColumnCount()
    {
        // Two leading columns, flag and probe, so table column c shows matrix column c - 2.
        return 2 + srd.cols();
    }

    public String getColumnName(int col)
    {
        if (col == 0) return "";
        if (col == 1) return ProbesPanel.PROBES;
        return srd.colHeaders().get(col - 2).name();
    }

    public Class getColumnClass(int col)
    {
        if (col == 0) return Boolean.class;
        if (col == 1) return String.class;
        return Double.class;
    }

    public boolean isCellEditable(int row, int col)
    {
        return col == 0;
    }

    public Object getValueAt(int row, int col)
    {
        if (col == 0) return selected[row];
        if (col == 1) return srd.rowHeaders().get(row);
        return srd.value(row, col - 2);
    }

    public void setValueAt(Object value, int row, int col)
    {
        if (col != 0) throw new IllegalArgumentException("col=" + col);
        boolean sel = ((Boolean) value).booleanValue();
        // The count moves only on a real change, so setting a flag to its current value leaves
        // selCnt as it is.
        if (selected[row] != sel)
        {
            selected[row] = sel;
            selCnt += sel ? 1 : -1;
        }
        updateHeatMapAction.setEnabled(selCnt != 0);
        // Only this cell is reported changed, unlike the whole-table event of selectionChanged.
        fireTableCellUpdated(row, col);
    }
}

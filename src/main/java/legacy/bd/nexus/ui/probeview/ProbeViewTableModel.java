/*
 * Swing table model that keeps probe rows as five parallel lists, one per column, and add appends
 * to all five together so that one index names one row. getRowCount reads the size of the
 * sample-name list, and getValueAt reads the same index from the list for the requested column,
 * turning the stored chromosome number into its name.
 */
package legacy.bd.nexus.ui.probeview;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.util.DoubleList;
import legacy.bd.util.FloatList;
import legacy.bd.util.IntList;

public class ProbeViewTableModel extends AbstractTableModel {
    /**
     * Parallel column lists. add is the only writer and appends to every list at once, so all five
     * stay the same length.
     */
    private List<String> sampleNames = new ArrayList<String>();
    private IntList chrList = new IntList();
    private DoubleList startList = new DoubleList();
    private DoubleList endList = new DoubleList();
    private FloatList values = new FloatList();

    ProbeViewTableModel() {}

    public void add(String sampleName, int chr, double start, double end, float value) {
        sampleNames.add(sampleName);
        chrList.add(chr);
        startList.add(start);
        endList.add(end);
        values.add(value);
    }

    public int getRowCount() { return sampleNames.size(); }
    /**
     * The five columns match the five cases in getColumnName and getValueAt; any other index
     * yields null.
     */
    public int getColumnCount() { return 5; }
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
        case 0: return "Sample";
        case 1: return "Chromosome";
        case 2: return "Start";
        case 3: return "End";
        case 4: return "Value";
        default: return null;
        }
    }
    public Object getValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
        case 0: return sampleNames.get(rowIndex);
        // The chromosome is stored as an int and shown by its name through
        // ChromosomeRegion.chromName.
        case 1: return ChromosomeRegion.chromName(chrList.get(rowIndex));
        case 2: return startList.get(rowIndex);
        case 3: return endList.get(rowIndex);
        case 4: return values.get(rowIndex);
        default: return null;
        }
    }
}

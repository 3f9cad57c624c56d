/*
 * Swing table model with one row per term, where column 0 holds the term, column 1 its gene set
 * size, and each later column a score array added through addColumn, named and ordered as added.
 */
package legacy.bd.nexus.ui.cghgsea;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class CghGoGseaTableModel extends AbstractTableModel
{
    public static final String TERM = "Term";
    public static final String SIZE = "Size";
    private String tabName;
    private String[] ontologyValues;
    private int[] sizes;

    private ArrayList<String> scoreTypes;
    private ArrayList<double[]> scoreValues;

    /**
     * Keeps the given arrays without copying, and both need one entry per row; types only sets the
     * starting capacity of the column lists.
     */
    public CghGoGseaTableModel(String tabName, String[] ontValues, int[] setSizes, int types)
    {
        this.tabName = tabName;
        ontologyValues = ontValues;
        sizes = setSizes;
        scoreTypes = new ArrayList<String>(types);
        scoreValues = new ArrayList<double[]>(types);
    }

    /**
     * Fires no table event, so all columns should be added before a view reads the model; scores
     * needs one value per row.
     */
    void addColumn(String scoreType, double[] scores)
    {
        scoreTypes.add(scoreType);
        scoreValues.add(scores);
    }

    public String getTabname()
    {
        return tabName;
    }

    public int getRowCount()
    {
        return ontologyValues.length;
    }

    public int getColumnCount()
    {
        return 2 + scoreValues.size();
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
        if (columnIndex == 0)
            return ontologyValues[rowIndex];
        else if (columnIndex == 1)
            return sizes[rowIndex];
        else
            return scoreValues.get(columnIndex-2)[rowIndex];
    }

    public String getColumnName(int index)
    {
        if (index == 0)
            return TERM;
        else if (index == 1)
            return SIZE;
        return scoreTypes.get(index-2);
    }

    public Class getColumnClass(int index)
    {
        if (index == 0)
            return String.class;
        else if (index == 1)
            return Integer.class;
        return Double.class;
    }
}

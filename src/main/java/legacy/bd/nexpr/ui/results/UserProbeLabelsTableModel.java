package legacy.bd.nexpr.ui.results;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.UserProbeLabels;

/**
 * The user's probe label columns, in name order, for a list of probes. Cluster columns are those
 * whose name carries the cluster suffix.
 */
public class UserProbeLabelsTableModel extends AbstractTableModel implements ChangeListener
{
    private UserProbeLabels labels;
    private List<String> probes;
    private List<String> columns;

    public UserProbeLabelsTableModel(List<String> probeList)
    {
        // The list is held, not copied; updateProbeList swaps it.
        probes = probeList;
        labels = NexprProject.currentProject().userProbeLabels();
        updateColumns();
        // The label store keeps its listeners weakly; this model is held by its panel.
        labels.addChangeListener(this);
    }

    private void updateColumns()
    {
        columns = new ArrayList<String>(labels.columnNames());
        // Sorted so the column order does not depend on the order of the store.
        Collections.sort(columns);
    }

    public void stateChanged(ChangeEvent e)
    {
        updateColumns();
        // Columns may have been added or removed, so the whole structure is rebuilt, not just the
        // data.
        fireTableStructureChanged();
    }

    public int getRowCount()
    {
        return probes.size();
    }

    public int getColumnCount()
    {
        return columns.size();
    }

    public String getColumnName(int col)
    {
        return columns.get(col);
    }

    public Class getColumnClass(int col)
    {
        return String.class;
    }

    public Object getValueAt(int row, int col)
    {
        return labels.label(probes.get(row), columns.get(col));
    }

    public boolean isClusteringColumn(int col)
    {
        return columns.get(col).endsWith(UserProbeLabels.CLUST);
    }

    public void deleteColumn(int col)
    {
        // The column list here changes only when the store notifies stateChanged.
        labels.removeColumn(columns.get(col));
    }

    void updateProbeList(List<String> probeList)
    {
        // Fires no table event; the caller refreshes the table.
        probes = probeList;
    }
}

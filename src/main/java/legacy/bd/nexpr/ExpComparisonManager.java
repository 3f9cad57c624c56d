package legacy.bd.nexpr;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexpr.model.ExpComparisonTableModel;
import legacy.bd.ui.UIClient;

/**
 * Handles the management of the loading/saving of {@link Comparison}s.
 */
public class ExpComparisonManager
{

    /** The collection of comparisons that have been loaded. */
    private List<Comparison> comparisons;
    /** The root of the comparisons directory that is being manipulated. */
    private File rootDir;
    private ExpComparisonTableModel expCompTableModel;

    public ExpComparisonManager(File dir)
    {
        this.rootDir = dir;
        this.comparisons = new ArrayList<Comparison>();
        this.expCompTableModel = new ExpComparisonTableModel(this);
    }

    /**
     * Return a list of the currently loaded comparisons
     * @return an unmodifiable list of the currently loaded comparisons
     */
    public List<Comparison> comparisons()
    {
        // Callers get a read-only view, so every change goes through this manager and is saved to
        // disk.
        return Collections.unmodifiableList(comparisons);
    }

    public ExpComparisonTableModel getTableModel()
    {
        return expCompTableModel;
    }

    public void addComparisons(List<Comparison> newComparisons)
    {
        // Duplicates are not checked here. Each change refreshes the table and then writes to
        // disk.
        comparisons.addAll(newComparisons);
        expCompTableModel.fireTableDataChanged();
        saveComparisons();
    }

    public void deleteComparisons(List<Comparison> selectedComparisons)
    {
        // removeAll drops every equal entry, including repeated ones.
        comparisons.removeAll(selectedComparisons);
        expCompTableModel.fireTableDataChanged();
        saveComparisons();
    }

    /**
     * The duplicate check also covers the selected comparison's own name, so renaming to the same
     * name or only changing its case is refused.
     */
    public void editComparison(Comparison selectedComparison, String newName)
    {
        // Check if the name of the new comparison exists
        for (Comparison comp : comparisons) {
            if (newName.equalsIgnoreCase(comp.getName())) {
                UIClient.getInstance().displayMessage(
                        "Comparison " + newName + " already exists.\nPlease specify a different name.");
                return;
            }
        }

        selectedComparison.setName(newName);
        saveComparisons();
        expCompTableModel.fireTableDataChanged();
    }

    /**
     * Replaces the list in memory without saving; the table is refreshed from the reloaded data.
     */
    public void loadComparisons() {
        comparisons.clear();
        comparisons.addAll(Comparison.loadComparisons(rootDir));
        expCompTableModel.fireTableDataChanged();
    }
    
    public void saveComparisons() {
        Comparison.saveComparisons(rootDir, comparisons);
    }
    
}

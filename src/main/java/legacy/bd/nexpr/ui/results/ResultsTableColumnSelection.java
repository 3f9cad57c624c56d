/*
 * Lazily created, process-wide holder of a set of column names. clear drops the instance, so the
 * next instance() call starts with a new empty set.
 */
package legacy.bd.nexpr.ui.results;

import java.util.HashSet;
import java.util.Set;

public class ResultsTableColumnSelection {
    private static ResultsTableColumnSelection instance;
    private Set<String> columns = new HashSet<String>();

    private ResultsTableColumnSelection() {
    }

    public static ResultsTableColumnSelection instance() {
        if(instance == null) {
            instance = new ResultsTableColumnSelection();
        }
        return instance;
    }
    
    /**
     * Callers holding the old instance keep its old set.
     */
    public static void clear() {
        instance = null;
    }

    public void addColumn(String column) {
        columns.add(column);
    }

    public void removeColumn(String column) {
        columns.remove(column);
    }

    /**
     * Returns the backing set itself, so changing it changes the selection.
     */
    public Set<String> getColumns() {
        return columns;
    }
}

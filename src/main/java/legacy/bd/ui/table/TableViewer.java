package legacy.bd.ui.table;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import legacy.bd.ui.TabbedTableViewer;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * Shows one sortable table in a dialog with Export and Close buttons.
 */
public class TableViewer extends TabbedTableViewer {
    private boolean autoPack;

    public TableViewer(String title, TableModel model) {
        super(title);
        showRowCount = false;
        addTable(title, model);
    }

    public JXTable table() {
        return tableAt(0);
    }

    /**
     * Whether the columns are fitted to their contents when the dialog opens.
     */
    public void setAutoPack(boolean autoPack) {
        this.autoPack = autoPack;
    }

    /**
     * Shows the dialog over the window of parent, width being a fraction of the screen height.
     */
    public void showDialog(Component parent, boolean modal, double width) {
        showDialog(parent, null, modal, width);
    }

    /**
     * As showDialog(parent, modal, width), sorted first by the named column when it is not null.
     */
    public void showDialog(Component parent, String sortColumnName, boolean modal, double width) {
        if (sortColumnName != null) {
            // When no column has this name, the rows stay unsorted.
            TableColumnExt tc = table().getColumnExt(sortColumnName);
            if (tc != null) {
                TableSorter sorter = (TableSorter) table().getModel();
                // The table's model must be a TableSorter; here 1 sorts ascending.
                sorter.setSortingStatus(tc.getModelIndex(), 1);
            }
        }
        Window window = parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        Dialog dialog = buildDialog(window, width);
        if (autoPack) {
            // Columns are fitted only after buildDialog and before the dialog is shown.
            table().packAll();
        }
        dialog.setModal(modal);
        dialog.setVisible(true);
    }
}

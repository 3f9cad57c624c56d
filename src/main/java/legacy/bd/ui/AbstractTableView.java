package legacy.bd.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import legacy.bd.ui.table.TabDelimitedTableWriter;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.util.CompletionException;

import org.jdesktop.swingx.JXTable;

/**
 * A sortable table with a row of buttons above it. Subclasses give the buttons' actions (or the
 * whole button panel) and enable them in updateButtons, which runs whenever the selected rows
 * change. The buttons are built when the view is first shown, after the subclass is set up.
 */
public abstract class AbstractTableView extends JPanel {
    protected JXTable table;
    protected TableSorter tableModel;
    private boolean buttonsAdded;

    public AbstractTableView(TableSorter sorter) {
        super(new BorderLayout());
        tableModel = sorter;
        table = new JXTable(sorter);
        // Rows are ordered by the TableSorter only, through its header listener.
        table.setSortable(false);
        sorter.setTableHeader(table.getTableHeader());
        table.setColumnControlVisible(true);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Skips events during a drag, so updateButtons runs once per finished change of
                // the selection.
                if (!e.getValueIsAdjusting()) {
                    updateButtons(table.getSelectionModel());
                }
            }
        });
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    /**
     * The buttons are made here, not in the constructor, because createActions runs subclass code
     * whose fields are not yet set while this constructor runs.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        // Only the first time; removing the view and adding it again keeps the panel it has.
        if (!buttonsAdded) {
            buttonsAdded = true;
            add(createButtonPanel(), BorderLayout.NORTH);
            // Sets the buttons' enabled state for the selection at the time they appear.
            updateButtons(table.getSelectionModel());
            // The panel is added after the view may already have been laid out.
            revalidate();
        }
    }

    /**
     * The actions of the buttons.
     */
    protected abstract Action[] createActions();

    /**
     * The panel of buttons shown above the table; by default one button per action.
     */
    protected JPanel createButtonPanel() {
        return UIUtil.createActionPanel(createActions(), false, 5);
    }

    /**
     * Enables the actions that depend on the selected rows; does nothing by default.
     */
    protected void updateButtons(ListSelectionModel lsm) {
    }

    /**
     * An action that saves the table as it is shown to a tab-delimited text file.
     */
    protected Action createExportTxtAction() {
        return new AbstractAction("Export TXT") {
            public void actionPerformed(ActionEvent e) {
                File file = FileUtil.checkSaveFile(AbstractTableView.this, ".txt", FileUtil.TEXT_FILE_FILTER);
                // The user cancelled the file dialog.
                if (file == null) {
                    return;
                }
                try {
                    new TabDelimitedTableWriter().write(file, table);
                } catch (IOException ex) {
                    // actionPerformed cannot throw a checked exception, so the failure goes on as
                    // an unchecked one.
                    throw new CompletionException(ex);
                }
            }
        };
    }
}

package legacy.bd.ui;

import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.action.AbstractActionExt;
import org.jdesktop.swingx.table.ColumnControlButton;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * Column control of a table whose popup offers, after the column visibility items, the standard
 * additional actions (as filtered by subclasses), then the subclass's check box actions and its
 * plain actions. Subclasses hear of each change of a column's visibility.
 */
public class BdColumnControl extends ColumnControlButton {
    private final JXTable controlledTable;
    private PropertyChangeListener visibilityListener;
    private List<Action> userActions;
    private boolean makingUserActions;

    /**
     * Check box item of the popup. selectionChanged runs when the user ticks or clears it;
     * setSelected only shows a state.
     */
    public abstract static class CheckedAction extends AbstractActionExt {
        /**
         * True while setSelected changes the state, so that change is not taken for the user's.
         */
        private boolean adjusting;

        public CheckedAction(String name) {
            super(name);
            setStateAction(true);
        }

        public abstract void selectionChanged(boolean selected);

        @Override
        public void setSelected(boolean newValue) {
            // The flag must be set before the state changes, so the item event that change raises
            // is ignored.
            adjusting = true;
            try {
                super.setSelected(newValue);
            } finally {
                adjusting = false;
            }
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            if (adjusting) {
                // the item following a state set by setSelected
                return;
            }
            boolean selected = e.getStateChange() == ItemEvent.SELECTED;
            // The state is stored before selectionChanged runs, so the subclass reads the new
            // value.
            super.setSelected(selected);
            selectionChanged(selected);
        }

        /**
         * Empty: the state change is handled through itemStateChanged.
         */
        public void actionPerformed(java.awt.event.ActionEvent e) {
        }
    }

    /**
     * A column's visibility action as an item of a list: shown by its name, and its column shown
     * or hidden by setSelected.
     */
    public static class VisibilityWrapper {
        /**
         * Held so that a list of these can show and hide columns through their actions.
         */
        private ColumnControlButton.ColumnVisibilityAction action;

        public VisibilityWrapper(ColumnControlButton.ColumnVisibilityAction action) {
            this.action = action;
        }

        public void setSelected(boolean selected) {
            action.setSelected(selected);
        }

        @Override
        public String toString() {
            return action.getName();
        }
    }

    public BdColumnControl(JXTable table) {
        super(table);
        controlledTable = table;
    }

    /**
     * Check box actions added to the popup; none by default.
     */
    protected List<CheckedAction> userStateActions() {
        return Collections.emptyList();
    }

    /**
     * Plain actions added to the popup last; none by default.
     */
    protected List<Action> userStatelessActions() {
        return Collections.emptyList();
    }

    /**
     * The standard additional actions (e.g. horizontal scroll, pack) that the popup offers; all by
     * default.
     */
    protected List<Action> filterStandardAdditionalActions(List<Action> orig) {
        return orig;
    }

    /**
     * Called on the event thread after a column still in the table was shown or hidden; does
     * nothing by default.
     */
    protected void visibilityChanged(TableColumn col) {
    }

    @Override
    protected List<Action> getAdditionalActions() {
        if (makingUserActions) {
            // The popup is rebuilt while the subclass makes its actions; the outer rebuild adds all.
            return Collections.emptyList();
        }
        // Copied, so adding the user actions does not change the list the superclass gave.
        List<Action> result = new ArrayList<Action>(filterStandardAdditionalActions(super.getAdditionalActions()));
        if (userActions == null) {
            // Made once and kept.
            makingUserActions = true;
            try {
                List<Action> made = new ArrayList<Action>(userStateActions());
                made.addAll(userStatelessActions());
                // Set only once both lists are made, so if a subclass method throws, the next
                // rebuild tries again.
                userActions = made;
            } finally {
                // Cleared even on failure, or later rebuilds would return no additional actions at
                // all.
                makingUserActions = false;
            }
        }
        result.addAll(userActions);
        return result;
    }

    @Override
    protected ColumnVisibilityAction createColumnVisibilityAction(TableColumn column) {
        if (column instanceof TableColumnExt) {
            // Removed first, as the popup is rebuilt on every change of the columns.
            column.removePropertyChangeListener(visibilityListener());
            column.addPropertyChangeListener(visibilityListener());
        }
        return super.createColumnVisibilityAction(column);
    }

    private PropertyChangeListener visibilityListener() {
        // Always the same instance, so the removal in createColumnVisibilityAction finds the
        // listener added before.
        if (visibilityListener == null) {
            visibilityListener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if ("visible".equals(evt.getPropertyName()) && !makingUserActions) {
                        // Told once the table has settled (a hidden column the table drops while
                        // it makes its columns again is shown and hidden on the way out), and not
                        // while the subclass makes its actions.
                        final TableColumn col = (TableColumn) evt.getSource();
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                // The column may have left the table by the time this runs; then
                                // the subclass is not told.
                                if (controlledTable.getColumns(true).contains(col)) {
                                    visibilityChanged(col);
                                }
                            }
                        });
                    }
                }
            };
        }
        return visibilityListener;
    }
}

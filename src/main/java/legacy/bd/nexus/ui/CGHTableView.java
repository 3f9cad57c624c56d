/*
 * Shows a CGHTableModel in a sortable table behind a filter that hides any column named "Include".
 * It adds renderers for string arrays and doubles, and a label with the row count taken at
 * construction. The button panel offers text export and a "Modify View" action that edits the
 * underlying CGHTableModel.
 */
package legacy.bd.nexus.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableModel;

import legacy.bd.ui.AbstractTableView;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.ArrayRenderer;
import legacy.bd.ui.table.ColumnVisibilityModel;
import legacy.bd.ui.table.FilteredColumnTableModel;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.ui.table.TypedCells;
import legacy.bd.ui.table.ViewModifierPanel;

/**
 * Creates GUI for table view control.
 * 
 * 
 */
public class CGHTableView extends AbstractTableView {
    private ColumnVisibilityModel visModel;
    private CGHTableModel cghTableModel;

    public CGHTableView(CGHTableModel tableModel) {
        // The model is wrapped in this order: CGHTableModel, then the column filter, then the
        // sorter; filteredTable is static because it runs before super.
        super(new TableSorter(filteredTable(tableModel)));
        cghTableModel = tableModel;
        visModel = cghTableModel.getVisibilityModel();
        table.setDefaultRenderer(String[].class, new ArrayRenderer(2));
        // Width 3 with two decimals, so 1.2345 is shown as "1.23".
        table.setDefaultRenderer(Double.class, TypedCells
                .createRenderer("%3.2f"));
        // The count is read once here and is not refreshed if the model later changes.
        JLabel cntLab = new JLabel("# of regions: "
                + table.getModel().getRowCount());
        cntLab.setBorder(new EmptyBorder(3, 2, 3, 2));
        add(cntLab, BorderLayout.SOUTH);
    }

    /**
     * Creates filtered CGHTableModel to filter "Include" column
     * 
     * @param tableModel
     *            basic table model
     * @return filtered model
     */
    private static FilteredColumnTableModel filteredTable(
            final CGHTableModel tableModel) {
        return new FilteredColumnTableModel(tableModel) {
            // One flag per column of the wrapped model, true meaning shown; the match is exact and
            // case-sensitive. Columns Sample, Include, Value give true, false, true.
            protected boolean[] showColumns(final TableModel u) {
                final int c = u.getColumnCount();
                final boolean[] result = new boolean[c];
                for (int i = 0; i < c; i++) {
                    result[i] = !"Include".equals(u.getColumnName(i));
                }
                return result;
            }
        };
    }

    protected Action[] createActions() {
        // Throws if invoked; the buttons come from createButtonPanel instead.
        throw new IllegalStateException();
    }

    protected JPanel createButtonPanel() {
        final JButton exportTextButton = new JButton(createExportTxtAction());
        final Action modifyViewAction = new AbstractAction("Modify View") {
            public void actionPerformed(final ActionEvent e) {
                // Passes the unfiltered CGHTableModel rather than the sorted, filtered model on
                // screen, together with this view.
                ViewModifierPanel.modifyView(cghTableModel,
                        CGHTableView.this);
            }
        };
        return UIUtil.createButtonPanel(new JButton[] {
                exportTextButton, new JButton(modifyViewAction) }, false, 5);
    }
}

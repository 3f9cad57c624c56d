/*
 * Shows continuous comparison results as a sortable table of regions, wrapping the comparison
 * model in a sorter that starts sorted on the P-Value column. The table's model is that sorter, so
 * every handler first maps clicked or selected view rows to model rows before asking the unsorted
 * model mtm for regions, events or in/out sample sets. Selection changes drive updateButtons,
 * which enables the region actions. A left click opens the gene region display, and a right click
 * builds a popup of region queries. Subclasses supply showChromosomeRegion, which the popup's
 * Nexus item calls.
 */
package legacy.bd.nexus.ui.comparison.continuous;

import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.ui.GeneRegionTabs;
import legacy.bd.nexus.ui.QueryDatabaseMenuItem;
import legacy.bd.nexus.ui.QueryWithinProjectMenuItem;
import legacy.bd.nexus.ui.RegionDrillDown;
import legacy.bd.nexus.ui.SampleEnrichmentTab;
import legacy.bd.nexus.ui.loader.ProjectTableModel;
import legacy.bd.ui.AbstractTableView;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.ArrayRenderer;
import legacy.bd.ui.table.BdTableColumnLinker;
import legacy.bd.ui.table.ColumnVisibilityModel;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.ui.table.ViewModifierPanel;
import legacy.bd.ui.util.JXUtil;
import legacy.bd.util.Pair;

import org.jdesktop.swingx.table.TableColumnExt;

public abstract class ContinuousComparisonTableView extends AbstractTableView {
    /**
     * Built for the results' organism; processClick asks it to add drill-down entries to the Show
     * Region submenu.
     */
    private RegionDrillDown regionDrillDown;
    /**
     * Kept as fields so updateButtons can enable them as the selection changes; createActions must
     * run first to assign them.
     */
    private Action viewAnnotAction;
    private Action enrichmentAction;
    private Action addAsFactorAction;
    private CGHResults cghResults;
    private ProjectTableModel projectTableModel;
    /**
     * The unsorted model behind the sorter; any row index passed to it must be a model row, not a
     * view row.
     */
    private ContinuousComparisonTableModel mtm;

    public ContinuousComparisonTableView(ContinuousComparisonData data, ProjectTableModel ptm) {
        // Takes both the results and a new table model from the same data object, so the model's
        // rows belong to those results.
        this(data.cghResults(), data.createTableModel(), ptm);
    }

    private ContinuousComparisonTableView(CGHResults results, ContinuousComparisonTableModel mptm, ProjectTableModel ptm) {
        // The sorter becomes the table's model, which is why later code casts table.getModel() to
        // TableSorter.
        super(new ContinuousComparisonTableSorter(mptm));
        ColumnVisibilityModel cvm = new ColumnVisibilityModel("show-", NexusCore.current().getUIState().getProperties());
        mptm.setVisibilityModel(cvm);
        projectTableModel = ptm;
        mtm = mptm;
        this.cghResults = results;
        regionDrillDown = new RegionDrillDown(results.organism());
        // A 40-character prototype gives the region column its width when the columns are packed.
        table.getColumnExt(0).setPrototypeValue(UIUtil.getPrototypeString(40));
        table.setDefaultRenderer(Double.class, JXUtil.getDoubleRenderer("0.####"));
        // JTable.getColumn throws if the name is missing, so the P-Value and Q-Bound columns must
        // exist; Perm P-Value is optional and is checked for null.
        table.getColumn("P-Value").setCellRenderer(JXUtil.getDoubleRenderer("0.####E0"));
        table.getColumn("Q-Bound").setCellRenderer(JXUtil.getDoubleRenderer("0.####E0"));
        TableColumnExt col = table.getColumnExt("Perm P-Value");
        if(col != null) {
            col.setCellRenderer(JXUtil.getDoubleRenderer("0.####E0"));
        }
        table.setDefaultRenderer(String[].class, new ArrayRenderer(2));
        // With auto-resize off, packAll gives each column its preferred width, and wide tables
        // scroll horizontally.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.packAll();
        new BdTableColumnLinker(table, 0) {

            @Override
            protected void rowClicked(int row, MouseEvent evt) {
                // row is a view row; processClick converts it to a model row before using it.
                processClick(row, evt);
            }
        };
    }
    @Override
    public void doLayout() {
        // Columns are fitted before the superclass lays out the view.
        rescaleColumns();
        super.doLayout();
    }
    private void rescaleColumns() {
        Container viewport = table.getParent();
        int vpWidth = viewport.getWidth();
        // A zero width means the viewport has not been sized yet, so layout is retried later on
        // the event thread, and this repeats until a width is known.
        if(vpWidth == 0) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override public void run() {
                    doLayout();
                }
            });
        } else if(table.getColumnModel().getTotalColumnWidth() < vpWidth) {
            table.setHorizontalScrollEnabled(false);
            table.packAll();
            table.setHorizontalScrollEnabled(true);
        }

    }
    @Override
    protected Action[] createActions() {
        // The actions are offered in this order; the three region actions start disabled until
        // rows are selected.
        return new Action[] {
            createExportTxtAction(),
            createViewAnnotAction(),
            createEnrichmentAction(),
            createAddAsFactorAction(),
            modifyViewAnnotAction(),
        };
    }

    private Action createViewAnnotAction() {
        viewAnnotAction = new AbstractAction("View Annotations") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Uses every selected row, in table order.
                ChromosomeRegion[] chrRegs = getSelectedRegions();
                GeneRegionTabs.displayRegion((JFrame)getTopLevelAncestor(), chrRegs, cghResults);
            }
        };
        viewAnnotAction.setEnabled(false);
        return viewAnnotAction;
    }
    private Action modifyViewAnnotAction() {
        Action modifyViewAction = new AbstractAction("Modify View") {
            @Override
            public void actionPerformed(ActionEvent e) {
                ViewModifierPanel.modifyView(mtm, table);
            }
        };
        return modifyViewAction;
    }
    private Action createEnrichmentAction() {
        enrichmentAction = new AbstractAction("Enrichment") {
            @Override
            public void actionPerformed(ActionEvent e) {
                ChromosomeRegion[] chrRegs = getSelectedRegions();
                SampleEnrichmentTab.showEnrichment((JFrame)getTopLevelAncestor(), cghResults, chrRegs);
            }
        };
        enrichmentAction.setEnabled(false);
        return enrichmentAction;
    }
    private Action createAddAsFactorAction() {
        addAsFactorAction = new AbstractAction("Add as Factor") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only the first row is used; updateButtons enables this action only when exactly
                // one row is selected.
                int[] inds = selectedModelRows();
                Pair<Set<Sample>, Set<Sample>> inOuts = getModel().getInOut(inds[0]);
                ChromosomeRegion r= getModel().getValuedRegion(inds[0]).getRegion();
                String chromRegion = r.toString();
                // Colons in the region text become underscores in the factor name, which is the
                // row's event followed by that text.
                String modifiedRegion = chromRegion.replace(':', '_');
                String factorName = getModel().getEvent(inds[0]) + " "+modifiedRegion;
                Set<Sample> ins = inOuts.first;
                Set<Sample> outs = inOuts.second;
                // Every project sample gets a value: Yes if it is in the row's in set, No if it is
                // in the out set, and an empty string otherwise.
                for(Sample sample : Project.currentProject().getSamples()) {
                    String value = "";
                    if(ins.contains(sample)) {
                        value = "Yes";
                    } else if(outs.contains(sample)) {
                        value = "No";
                    }
                    sample.setFactorValue(factorName, value);
                }
                // The new factor column is made visible before the project table refreshes its
                // state.
                projectTableModel.makeNewColumnVisible(factorName);
                projectTableModel.updateState(false);
            }
        };
        addAsFactorAction.setEnabled(false);
        return addAsFactorAction;
    }

    public ContinuousComparisonTableModel getModel() {
        return mtm;
    }

    public void sortColumn(int columnIndex, int direction) {
        ((TableSorter)table.getModel()).setSortingStatus(columnIndex, direction);
        table.packAll();
    }

    private void processClick(int row, MouseEvent evt) {
        // The model is unsorted, so the clicked view row is converted first. The region, the event
        // text from column 1 and the gain flag are final so that the menu listeners can capture
        // them.
        int modelRow = ((TableSorter)table.getModel()).modelIndex(row);
        final ChromosomeRegion chrRegion = getModel().getValuedRegion(modelRow).getRegion();
        final String event = getModel().getValueAt(modelRow, 1).toString();
        final boolean isGain = getModel().isGain(modelRow);
        // Any button other than the right one opens the region display directly; the right button
        // builds a popup instead.
        if(evt.getButton() != MouseEvent.BUTTON3) {
            GeneRegionTabs.displayRegion((JFrame)getTopLevelAncestor(), new ChromosomeRegion[] {chrRegion});
        } else {
            JPopupMenu pm = new JPopupMenu();
            JMenu srItem = new JMenu("Show Region");
            pm.add(srItem);
            JMenuItem nItem = new JMenuItem("Nexus");
            srItem.add(nItem);
            nItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    showChromosomeRegion(chrRegion, event);
                }
            });
            // Besides the Nexus item, the drill-down adds its own entries to the same submenu.
            regionDrillDown.updateMenu(srItem, chrRegion);
            JMenuItem copyItem = new JMenuItem(new AbstractAction("Copy") {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    StringSelection ss = new StringSelection(chrRegion.toString());
                    // Copies the region's text form to the system clipboard, with no clipboard
                    // owner.
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
                }
            });
            pm.add(copyItem);
            // The title combines the underlying model's first column name with the region, and
            // both query items share it.
            ContinuousComparisonTableModel tm = (ContinuousComparisonTableModel)((ContinuousComparisonTableSorter)tableModel).getTableModel();
            String title = "Query Results: "+tm.getColumnName(0)+"="+chrRegion.toString();
            QueryWithinProjectMenuItem queryItem = new QueryWithinProjectMenuItem(chrRegion, title, (Window)getTopLevelAncestor());
            pm.add(queryItem);
            // The database query item is added only when the capability manager reports database
            // support.
            if(CapabilityManager.isDB()) {
                QueryDatabaseMenuItem dbQueryItem = new QueryDatabaseMenuItem(chrRegion, event, isGain, title, (Window)getTopLevelAncestor()) {
                    @Override protected boolean ignoreRegionSettingFromQuery() {
                        return true;
                    }
                };
                pm.add(dbQueryItem);
            }
            pm.show(table, evt.getX(), evt.getY());
        }
    }

    /**
     * Called by the popup's Nexus item with the clicked region and its event text.
     */
    protected abstract void showChromosomeRegion(ChromosomeRegion region, String eventName);

    private ChromosomeRegion[] getSelectedRegions() {
        // Returns an empty array when nothing is selected; each entry is the region of one
        // selected row.
        int[] selectedRows = selectedModelRows();
        ChromosomeRegion[] chrRegs = new ChromosomeRegion[selectedRows.length];
        ContinuousComparisonTableModel tablemodel = getModel();
        int i = 0;
        for(int modelRow : selectedRows) {
            chrRegs[i++] = tablemodel.getValuedRegion(modelRow).getRegion();
        }
        return chrRegs;
    }

    private int[] selectedModelRows() {
        // Sorting reorders rows, so each selected view index is mapped to its model index; if view
        // row 0 shows model row 7, the result holds 7.
        int[] selectedRows = table.getSelectedRows();
        int[] result = new int[selectedRows.length];
        TableSorter ts = (TableSorter)table.getModel();
        for(int i = 0; i < selectedRows.length; i++) {
            result[i] = ts.modelIndex(selectedRows[i]);
        }
        return result;
    }

    @Override
    protected void updateButtons(ListSelectionModel lsm) {
        // View Annotations and Enrichment need any selection. Add as Factor needs exactly one row:
        // selecting rows 3 and 5 gives min 3 and max 5, which disables it.
        viewAnnotAction.setEnabled(!lsm.isSelectionEmpty());
        enrichmentAction.setEnabled(!lsm.isSelectionEmpty());
        addAsFactorAction.setEnabled(!lsm.isSelectionEmpty() &&
                lsm.getMinSelectionIndex() == lsm.getMaxSelectionIndex());
    }

    /**
     * Sorts the comparison table, at first by p-value, most significant first.
     */
    private static class ContinuousComparisonTableSorter extends TableSorter {
        ContinuousComparisonTableSorter(ContinuousComparisonTableModel<?> model) {
            super(model);
            setSortingStatus(model.findColumn("P-Value"), 1);
        }
    }
}

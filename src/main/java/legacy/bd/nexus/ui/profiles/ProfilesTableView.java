/*
 * Shows the filtered regions of interest in a sortable table and turns clicks on its region cells
 * into region views, popup menus and queries. The table reads through a TableSorter wrapped around
 * ProfilesTableModel, so each handler maps view rows back to model rows before reading
 * ProfilesTableModel directly. Row selection drives the View Annotations and Enrichment actions,
 * which act on the Region value of each selected row. Subclasses supply showChromosomeRegion,
 * which the Show Region menu entry calls.
 */
package legacy.bd.nexus.ui.profiles;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.framework.ProgressDone;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.ui.AbstractRegionActionFactory;
import legacy.bd.nexus.ui.GeneRegionTabs;
import legacy.bd.nexus.ui.QueryWithinProjectMenuItem;
import legacy.bd.nexus.ui.RegionActionFactory;
import legacy.bd.nexus.ui.RegionDrillDown;
import legacy.bd.nexus.ui.SampleEnrichmentTab;
import legacy.bd.ui.AbstractTableView;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.TableSorter;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

/**
 * Displays information about significant regions of interest.
 */
public abstract class ProfilesTableView
        extends AbstractTableView {
    /**
     * Kept separately from the sorter so that values and external p-values are read with model
     * coordinates.
     */
    private ProfilesTableModel profilesTableModel;
    /**
     * Builds the first Show Region entry for a region; its action forwards to the subclass's
     * showChromosomeRegion.
     */
    private RegionActionFactory showChromosome;
    /**
     * Adds further entries for the organism under Show Region in the popup.
     */
    private RegionDrillDown regionDrillDown;
    private Action viewAnnotAction;
    private Action enrichmentAction;
    private Organism organism;
    private List<Sample> samples;
    private CGHResults cghResults;

    ProfilesTableView(ProfilesTableModel model,
                      CGHResults cghResults,
                      Set<Sample> samples,
                      Organism organism) {
        super(new TableSorter(model));
        this.profilesTableModel = model;
        this.cghResults = cghResults;
        this.organism = organism;
        // Copied into a list, so later changes to the caller's set are not seen here.
        this.samples = new ArrayList<Sample>(samples);

        // add the highlighting
        int decCol1 = table.getColumn(ROITableModel.REGION).getModelIndex();
        int decCol2 = table.getColumn(ROITableModel.EXTENDED_REGION).getModelIndex();
        // A null background leaves the cell background as it is; only the text of the two region
        // columns turns blue.
        ColorHighlighter colorHighlighter
                = new ColorHighlighter(new HighlightPredicate.ColumnHighlightPredicate(decCol1, decCol2),
                                       null, Color.BLUE);
        table.addHighlighter(colorHighlighter);

        // Every click goes to displayRegionDetails, which ignores clicks outside the two region
        // columns.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                displayRegionDetails(evt);
            }
        });
        regionDrillDown = new RegionDrillDown(organism);
        showChromosome = new AbstractRegionActionFactory("Nexus") {
            @Override
            protected void performAction(ChromosomeRegion region,
                                         ActionEvent evt) {
                showChromosomeRegion(region);
            }
        };
    }

    @Override
    protected Action[] createActions() {
        Action exportTxt = createExportTxtAction();
        createViewAnnotButton();
        createEnrichmentButton();
        // include the enrichment action only when enrichment computation is enabled
        return CapabilityManager.enableEnrichmentComp()
               ? new Action[]{exportTxt, viewAnnotAction, enrichmentAction}
               : new Action[]{exportTxt, viewAnnotAction};
    }

    private void displayRegionDetails(MouseEvent evt) {
        // col is a view index; its identifier names the column wherever it has been moved on
        // screen.
        int col = table.columnAtPoint(evt.getPoint());
        String colName = table.getColumnModel().getColumn(col).getIdentifier().toString();
        if (ROITableModel.REGION.equals(colName) || ROITableModel.EXTENDED_REGION.equals(colName)) {
            int row = table.rowAtPoint(evt.getPoint());
            // rowAtPoint gives -1 for a click below the last row, and the handler then ends
            // without doing anything.
            if (row < 0 || row >= table.getRowCount()) {
                return;
            }
            // Selecting the clicked row first means a right-click also selects the row it acts on.
            table.setRowSelectionInterval(row, row);
            // Converts the sorted view row to a model row; reading with the view row would return
            // the wrong region once the table is sorted.
            int modelRow = ((TableSorter) table.getModel()).modelIndex(row);
            // externalPQValues in the else branch accepts only model index 0 or 1, so it relies on
            // the Region and Extended Region columns sitting there; any other index makes it throw
            // IllegalArgumentException.
            int modelCol = table.getColumnModel().getColumn(col).getModelIndex();
            ChromosomeRegion chrReg = (ChromosomeRegion) profilesTableModel.getValueAt(modelRow, modelCol);

            // A right-click builds a fresh popup each time with Show Region, Copy and a project
            // query for this region; any other click opens the region view.
            if (UIUtil.isRightClick(evt)) {
                JPopupMenu pm = new JPopupMenu();
                JMenu srItem = new JMenu("Show Region");
                pm.add(srItem);
                JMenuItem nItem = new JMenuItem(showChromosome.createAction(chrReg));
                srItem.add(nItem);
                regionDrillDown.updateMenu(srItem, chrReg);
                JMenuItem copyItem = new JMenuItem(new AbstractAction("Copy") {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        // Copies the region's toString text to the system clipboard with no
                        // clipboard owner.
                        StringSelection ss = new StringSelection(chrReg.toString());
                        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
                    }
                });
                pm.add(copyItem);
                // For example, a right-click on a Region cell gives the title Query Results:
                // Region= followed by the region text.
                String title = "Query Results: " + colName + "=" + chrReg.toString();
                QueryWithinProjectMenuItem queryItem =
                        new QueryWithinProjectMenuItem(chrReg, title, (Window) getTopLevelAncestor());
                pm.add(queryItem);
                pm.show(table, evt.getX(), evt.getY());
            } else {
                // Passes the external p-values for the clicked column, so an Extended Region click
                // shows values computed for the extended bounds.
                GeneRegionTabs.displayRegion((JFrame) getTopLevelAncestor(), chrReg,
                                             profilesTableModel.externalPQValues(modelCol, chrReg));
            }
        }
    }

    /**
     * Always reads model column 0, the Region column, so both actions use core regions whichever
     * column was clicked. Order follows the table's selected view rows.
     */
    private ChromosomeRegion[] getSelectedRegions() {
        int[] selectedRows = table.getSelectedRows();
        ChromosomeRegion[] chrRegs = new ChromosomeRegion[selectedRows.length];
        int i = 0;
        for (int row : selectedRows) {
            int modelRow = ((TableSorter) table.getModel()).modelIndex(row);
            chrRegs[i++] = (ChromosomeRegion) profilesTableModel.getValueAt(modelRow, 0);
        }
        return chrRegs;
    }

    private void createViewAnnotButton() {
        viewAnnotAction = new AbstractAction("View Annotations") {
            @Override
            public void actionPerformed(ActionEvent e) {
                final ChromosomeRegion[] chrRegs = getSelectedRegions();
                GeneRegionTabs.displayRegion((JFrame) getTopLevelAncestor(), chrRegs);
            }
        };
        viewAnnotAction.setEnabled(false);
    }

    private void createEnrichmentButton() {
        enrichmentAction = new AbstractAction("Enrichment") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The enrichment tab is built in compute and shown in finishUp, which queues bdGet
                // and showDialog on the Swing event thread with invokeLater.
                BdSwingxWorker<SampleEnrichmentTab, Object> worker =
                        new BdSwingxWorker<SampleEnrichmentTab, Object>((Window) getTopLevelAncestor(),
                                                                        false) {
                    @Override
                    protected SampleEnrichmentTab compute(ProgressDone progress) {
                        // The selection is read when compute runs, not when the action fired.
                        final ChromosomeRegion[] chrRegs = getSelectedRegions();
                        return SampleEnrichmentTab.getEnrichmentTab((JFrame) getTopLevelAncestor(),
                                                                    cghResults, chrRegs);
                    }

                    @Override
                    protected void finishUp(boolean cancelled) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                SampleEnrichmentTab tab = bdGet();
                                tab.showDialog(false);
                            }
                        });
                    }
                };
                worker.start(false);
            }
        };
        // Starts disabled like View Annotations; updateButtons turns both on and off together.
        enrichmentAction.setEnabled(false);
    }

    @Override
    protected void updateButtons(ListSelectionModel lsm) {
        // Both actions need at least one selected row. This method relies on createActions having
        // run so that both fields are set.
        boolean hasSelection = !lsm.isSelectionEmpty();
        viewAnnotAction.setEnabled(hasSelection);
        enrichmentAction.setEnabled(hasSelection);
    }

    /**
     * Called by the Show Region popup entry with the clicked region.
     */
    public abstract void showChromosomeRegion(ChromosomeRegion region);
}

/*
 * Shows the comparison regions that pass a p-value and a differential threshold in a sortable
 * table. The table's model is a sorter wrapped around the given model, so every view row is mapped
 * through modelIndex before a region is read. The "View Annotations" and "Enrichment" actions act
 * on the selected regions, and updateButtons enables them only when the selection is not empty.
 * Clicks on the first model column open the region viewer, or, on a right-click, a popup of show,
 * copy and query items. getHeader describes the comparison and both thresholds, and subclasses
 * supply showChromosomeRegion.
 */
package legacy.bd.nexus.ui.comparison;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.framework.ProgressDone;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexus.ui.GeneRegionTabs;
import legacy.bd.nexus.ui.QueryDatabaseMenuItem;
import legacy.bd.nexus.ui.QueryWithinProjectMenuItem;
import legacy.bd.nexus.ui.RegionDrillDown;
import legacy.bd.ui.AbstractTableView;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.table.TableSorter;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

abstract public class  SignificanceThresholdTableView  extends AbstractTableView 
{
    private SignificanceThresholdTableModel model;
    private Action viewAnnotAction;
    private Action enrichmentAction;
    private ComparisonResult compResult;
    private RegionDrillDown regionDrillDown;

    SignificanceThresholdTableView(ComparisonResult compResult, SignificanceThresholdTableModel model) 
    {
        // The table's model is a RegionSorter around the given model, so after sorting a table row
        // and a model row are different indices.
        super(new RegionSorter(model));
        this.model = model;
        this.compResult = compResult;
        regionDrillDown = new RegionDrillDown(compResult.organism);
        // Takes the model index of the first view column; the highlighter paints that column's
        // text blue, marking the column that displayRegionDetails reacts to.
        int decCol = table.getColumn(table.getColumnName(0)).getModelIndex();
        ColorHighlighter ch = new ColorHighlighter(new HighlightPredicate.ColumnHighlightPredicate(new int[]{decCol}), null, Color.BLUE);
        table.addHighlighter(ch);

        // Every click goes to displayRegionDetails, which ignores clicks outside model column 0.
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(final MouseEvent evt) {
                displayRegionDetails(evt);
            }
        });
    }


    protected Action[] createActions() 
    {
        Action exportTxt = createExportTxtAction();
        createViewAnnotButton();
        // Both actions are created even when enrichment is not offered, because updateButtons
        // calls setEnabled on enrichmentAction and would fail if it were null.
        createEnrichmentButton();
        return CapabilityManager.enableEnrichmentComp()? new Action[]{exportTxt, viewAnnotAction, enrichmentAction} : new Action[]{exportTxt, viewAnnotAction};
    }

    private void createEnrichmentButton() 
    {
        enrichmentAction = new AbstractAction("Enrichment") {
            public void actionPerformed(ActionEvent e) {
                // The regions are read on the event thread before the worker starts, so compute
                // uses the selection as it was at the click and does not touch the table from the
                // background thread.
                final ChromosomeRegion[] chrRegs = getSelectedRegions();
                BdSwingxWorker<ComparisonEnrichmentTab, Object> worker = new BdSwingxWorker<ComparisonEnrichmentTab, Object>((Window) getTopLevelAncestor(), false) {
                    protected ComparisonEnrichmentTab compute(ProgressDone prog) {
                        return new ComparisonEnrichmentTab(compResult, chrRegs);
                    }
                    protected void finishUp(boolean canceled) {
                        // finishUp posts to the event thread, where bdGet returns the tab built by
                        // compute before the dialog is built and shown.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                ComparisonEnrichmentTab tab = bdGet();
                                tab.buildDialog((JFrame)getTopLevelAncestor(), 0.7); 
                                tab.showDialog(false);
                            }
                        });
                    }
                };
                worker.start(false);
            }
        };
        // Stays disabled until updateButtons sees a non-empty selection.
        enrichmentAction.setEnabled(false);
    }

    private void createViewAnnotButton() 
    {
        viewAnnotAction = new AbstractAction("View Annotations") {
            public void actionPerformed(ActionEvent e) {
                ChromosomeRegion[] chrRegs = getSelectedRegions();
                GeneRegionTabs.displayRegion((JFrame)getTopLevelAncestor(), chrRegs);
            }
        };
        // Stays disabled until updateButtons sees a non-empty selection.
        viewAnnotAction.setEnabled(false);
    }

    /**
     * Maps each selected view row through the sorter; for example, if sorted view row 0 is model
     * row 5, chrRegs[0] is model.getRegion(5). An empty selection gives an empty array.
     */
    private ChromosomeRegion[] getSelectedRegions()
    {
        int[] selectedRows = table.getSelectedRows();
        ChromosomeRegion[] chrRegs = new ChromosomeRegion[selectedRows.length];
        int i = 0;
        for (int row : selectedRows) {
            // The cast holds because the table's model is the RegionSorter passed to super.
            int modelRow = ((TableSorter)table.getModel()).modelIndex(row); 
            chrRegs[i++] = model.getRegion(modelRow);
        }
        return chrRegs;
    }

    protected void updateButtons(ListSelectionModel lsm)
    {
        boolean hasSelection = !lsm.isSelectionEmpty();
        viewAnnotAction.setEnabled(hasSelection);
        enrichmentAction.setEnabled(hasSelection);
    }

    protected String getHeader()
    {
        // Uses the platform line separator, so the header's line endings depend on the running
        // system.
        String returnString = System.getProperty("line.separator");

        Comparison comparison = model.getSignificanceTestResult().compRes().comparison();
        String comparisonName = comparison.getName();
        ComparisonResult compRes = model.getSignificanceTestResult().compRes();
        // Splits the comparison text on " vs. " into left and right labels, e.g. "Tumor vs.
        // Normal" gives "Tumor" and "Normal"; compSides[1] exists only when the text contains that
        // separator.
        String[] compSides = comparison.toString().split(" vs. "); 

        StringBuffer buff = new StringBuffer(); 
        buff.append("<Begin Header>"); buff.append(returnString);
        buff.append("Comparison: "); buff.append(comparisonName); buff.append(returnString);

        buff.append(compSides[0]); buff.append(" Samples ("); 
        buff.append(compRes.getLeftSideSamples().size()); 
        buff.append(") = "); 
        buff.append(compRes.getLeftSideSamples().toString()); buff.append(returnString);

        buff.append(compSides[1]); buff.append(" Samples ("); 
        buff.append(compRes.getRightSideSamples().size()); 
        buff.append(") = "); 
        buff.append(compRes.getRightSideSamples().toString()); buff.append(returnString);

        buff.append("p-value Threshold = "); 
        buff.append(Double.toString(model.getPValueThreshold())); buff.append(returnString);

        buff.append("Differential  Threshold = "); 
        buff.append(Double.toString(model.getDiffThreshold())); buff.append("%"); buff.append(returnString);

        buff.append("<End Header>"); 

        return buff.toString();
    }

    /**
     * Acts only on clicks in model column 0 that land on a real row.
     */
    private void displayRegionDetails(final MouseEvent evt) {
        int col = table.columnAtPoint(evt.getPoint());
        // Converts the view column to a model column, so moving columns does not change which
        // column responds.
        col = table.getColumnModel().getColumn(col).getModelIndex();
        if (col == 0) {
            int row = table.rowAtPoint(evt.getPoint());
            // rowAtPoint returns -1 for a click below the last row, which is ignored here.
            if (row < 0 || row >= table.getRowCount()) {
                return;
            }
            // Selects the clicked row, so the selection, and the buttons updateButtons enables,
            // match the region the menu or viewer acts on.
            table.setRowSelectionInterval(row, row);
            int modelRow = ((TableSorter)table.getModel()).modelIndex(row); 
            final SignificanceThresholdTableModel underlyingModel = (SignificanceThresholdTableModel)((TableSorter)table.getModel()).getTableModel(); 
            final ChromosomeRegion chrReg = underlyingModel.getRegion(modelRow);
            // The model column 2 value is passed to showChromosomeRegion; the cast assumes the
            // model returns a String there.
            final String value = (String)underlyingModel.getValueAt(modelRow, 2);
            final boolean isGain = underlyingModel.isGain(modelRow);
            // A right-click builds the popup; any other button opens the region in the region
            // viewer with the row's external p/q values.
            if (evt.getButton() == MouseEvent.BUTTON3) {
                JPopupMenu pm = new JPopupMenu();
                JMenu srItem = new JMenu("Show Region");
                pm.add(srItem);
                JMenuItem nItem = new JMenuItem("Nexus");
                srItem.add(nItem);
                nItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        showChromosomeRegion(chrReg, value);
                    }
                }); // sets up listener for showing the region in nexus
                // regionDrillDown.updateMenu receives the "Show Region" submenu and the region.
                regionDrillDown.updateMenu(srItem, chrReg);
                // region copying
                JMenuItem copyItem = new JMenuItem(
                    new AbstractAction("Copy") {
                    public void actionPerformed(ActionEvent evt) {
                        StringSelection ss = new StringSelection(chrReg.toString());
                        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
                    }
                });
                pm.add(copyItem);
                // The title pairs the first column's name with the region text.
                String title = "Query Results: " + underlyingModel.getColumnName(0) + "=" + chrReg.toString();
                QueryWithinProjectMenuItem queryItem = new QueryWithinProjectMenuItem(chrReg, title, (Window) getTopLevelAncestor());
                pm.add(queryItem);
                // The database query item is added only when CapabilityManager.isDB() holds; it
                // overrides ignoreRegionSettingFromQuery to return true.
                if (CapabilityManager.isDB()) {
                    String keyword = (String)underlyingModel.getValueAt(modelRow, 2);
                    QueryDatabaseMenuItem dbQueryItem = new QueryDatabaseMenuItem(chrReg, keyword, isGain, title, (Window) getTopLevelAncestor()) {
                        protected boolean ignoreRegionSettingFromQuery() {
                            return true;
                        }
                    };
                    pm.add(dbQueryItem);
                }
                // The popup opens at the click position within the table.
                pm.show(table, evt.getX(), evt.getY());
            } else {
                // display the corresponding region in the region viewer
                GeneRegionTabs.displayRegion((JFrame)getTopLevelAncestor(), chrReg, underlyingModel.externalPQValues(modelRow));
            }
        }
    }
    /**
     * Called by the popup's "Nexus" item with the clicked region and its column 2 value.
     */
    abstract public void showChromosomeRegion(ChromosomeRegion chrReg, String value);

    private static class RegionSorter extends TableSorter 
    {
        RegionSorter(TableModel model) {
            super(model);
            // initial sort on model column 10
            setSortingStatus(10, 1);
            // Notifies listeners, so the initial sort on model column 10 is applied before the
            // table first shows rows.
            fireTableDataChanged();
        }
    }
}

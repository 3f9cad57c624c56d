/*
 * Shows one enrichment table tab per cluster and lets the user choose which factors to keep in
 * view. The constructor builds a checkbox panel of every factor except the base factor and takes
 * the selection from the stored FactorEnrichmentState, falling back to all factors. It then adds
 * the tables in order of cluster name. The Modify action opens a modal dialog around the same
 * checkbox panel; on Done it copies the checks into selectedFactors and the shared state, then
 * refreshes the tables through performFilterOp.
 */
package legacy.bd.nexcommon.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;

import legacy.bd.nexcommon.data.FactoredSamples;
import legacy.bd.nexcommon.enrichment.FactorEnrichmentClusterEntry;
import legacy.bd.nexcommon.enrichment.FactorEnrichmentClusterModel;
import legacy.bd.ui.CheckBoxPanel;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.TabbedTableViewer;
import legacy.bd.ui.table.TableSorter;

import org.jdesktop.swingx.JXTable;

/**
 * Displays a dialog that shows enrichment results for clustered
 * factors
 */
public class FactorEnrichmentDialog extends TabbedTableViewer {
    private String[] selectedFactors;
    private CheckBoxPanel panel;
    /**
     * State shared with the caller; Modify overwrites its names, and the constructor reads them
     * back, so a dialog built later from the same state starts with that selection.
     */
    private FactorEnrichmentState feState;

    public FactorEnrichmentDialog(FactoredSamples factoredSamples,
                                  Map<String, List<FactorEnrichmentClusterEntry>> map,
                                  Map<String, Integer> sampleCountMap,
                                  FactorEnrichmentState fes) {
        super("Enrichment for " + factoredSamples.getBaseFactorName());
        showRowCount = false;
        feState = fes;

        //get all the factors
        Set<String> factorSet = factoredSamples.collectFactorNames();
        factorSet.remove(factoredSamples.getBaseFactorName());
        String[] allFactors = factorSet.toArray(new String[0]);
        panel = new CheckBoxPanel(allFactors);

        String[] clusters = map.keySet().toArray(new String[0]);
        // Sorting makes the tab order alphabetical, independent of the map's iteration order.
        Arrays.sort(clusters);

        //select the stored factors, or all factors if none are stored
        String[] factorNames = fes.getFactorNames();
        List<String> selFactorList = new ArrayList<String>();
        // An empty stored list means all factors; the base factor is removed again because the
        // stored names may include it.
        selFactorList.addAll(factorNames.length == 0 ? Arrays.asList(allFactors) : Arrays.asList(factorNames));
        selFactorList.remove(factoredSamples.getBaseFactorName());
        selectedFactors = selFactorList.toArray(new String[0]);

        for (String cluster : clusters) {
            List<FactorEnrichmentClusterEntry> entries = map.get(cluster);
            FactorEnrichmentClusterModel model = new FactorEnrichmentClusterModel(entries);

            // Tab titles carry the cluster's sample count, e.g. cluster A with 12 samples becomes
            // "A (12)"; a cluster missing from sampleCountMap shows "(null)".
            addTable(cluster + " (" + sampleCountMap.get(cluster) + ")", model, "P-Value");
        }

        useTabHeaderInExport = true;

        //apply filter options on the data
        performFilterOp();
    }

    @Override
    protected Action[] getActions() {
        Action[] actions = super.getActions();
        List<Action> actionsList = new ArrayList<Action>(actions.length + 1);
        for (Action action : actions)
            actionsList.add(action);
        // Modify is appended after the inherited actions, which keep their order.
        actionsList.add(ModifyViewAction);
        return actionsList.toArray(new Action[0]);
    }

    /**
     * Refreshes the views for the selected factors in this dialog
     */
    private void performFilterOp() {
        List<String> values = new ArrayList<String>();
        for (String factor : selectedFactors)
            values.add(factor);
        for (JXTable table : tables) {
            // Every table must have a column with the identifier Factor, otherwise
            // JTable.getColumn throws IllegalArgumentException.
            table.getColumn("Factor").getModelIndex();
            //TODO: insert filter correct code here
            ((TableSorter) table.getModel()).fireTableDataChanged();
        }
    }

    /**
     * A modify view dialog
     */
    private Action ModifyViewAction = new AbstractAction("Modify") {
        public void actionPerformed(ActionEvent evt) {
            //update the checked in factors
            panel.setSelected(selectedFactors);

            // The cast requires the inherited dialog to be a JDialog.
            ModifyViewDialog mvDialog = new ModifyViewDialog((JDialog) dialog);
            if (!mvDialog.modifyView())
                return;     //do nothing if user selects cancel

            //update the term selections
            selectedFactors = panel.getSelected();

            //update current fe state
            feState.clearAllNames();
            for (String factor : selectedFactors)
                feState.addFactorName(factor);

            performFilterOp();
        }
    };

    /**
     * Dialog to modify the view
     */
    private class ModifyViewDialog extends JDialog {
        /**
         * Stays false unless Done is pressed, so closing the window counts as Cancel.
         */
        private boolean modify;

        private ModifyViewDialog(JDialog owner) {
            super(owner);
            initComponents();
        }

        private void initComponents() {
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            setTitle("Modify view");

            // The same checkbox panel is moved into each new dialog, so the checks made here are
            // read back by the Modify action after the dialog closes.
            getContentPane().add(new JScrollPane(panel));

            //done button
            JButton doneButton = new JButton(new AbstractAction("Done") {
                public void actionPerformed(ActionEvent evt) {
                    modify = true;
                    dispose();
                }
            });
            doneButton.setPreferredSize(new Dimension(100, 25));
            doneButton.setMaximumSize(new Dimension(100, 25));

            //cancel button
            JButton cancelButton = new JButton(new AbstractAction("Cancel") {
                public void actionPerformed(ActionEvent evt) {
                    modify = false;
                    dispose();
                }
            });
            cancelButton.setPreferredSize(new Dimension(100, 25));
            cancelButton.setMaximumSize(new Dimension(100, 25));

            Box hbox = Box.createHorizontalBox();
            hbox.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            hbox.add(Box.createHorizontalGlue());
            hbox.add(doneButton);
            hbox.add(Box.createHorizontalStrut(5));
            hbox.add(cancelButton);
            hbox.add(Box.createHorizontalGlue());
            getContentPane().add(hbox, BorderLayout.SOUTH);

            setModal(true);
            setSize(DialogUtil.getHeightRelativeScreenSize(0.3, 0.4));
            setLocation(DialogUtil.getCenteredDialogLocation(this));
        }

        /**
         * Shows this dialog and waits until it is closed.
         *
         * @return true, if the user confirmed the modification
         */
        boolean modifyView() {
            // The dialog is modal, so setVisible returns only after Done, Cancel or the window
            // close disposes it.
            setVisible(true);
            return modify;
        }
    }
}

/*
 * Adds chromosome-specific controls to the insertion/deletion view: a region drill-down button, a
 * "Show Probes" action and a filtering dialog. "Show Probes" captures the selected chromosome, the
 * aggregate panel's visible x-range and the mostly visible samples. It builds the probe dialog in
 * a background worker and shows it on the event thread once done. Aggregate clicks are routed to
 * doAggregateClick through a custom ViewInfo, and the setters let callers navigate by chromosome
 * name or region.
 */
package legacy.bd.nexus.ui;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.framework.ProgressDone;
import legacy.bd.nexus.NexusLongRunningOperations;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.nexus.ui.options.FilterOptionsDialog;
import legacy.bd.nexus.ui.probeview.ProbeViewPanel;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.UIUtil;

public class ChromosomeInsertionDeletionPanel extends
        AbstractInsertionDeletionPanel {

    public ChromosomeInsertionDeletionPanel(CGHDisplayModel model) {
        super(model);
        customInitComponents();
        // The glue is added after the action panel from customInitComponents, so it fills the
        // remaining menu bar space to the right of the actions.
        idMenuBar.add(Box.createHorizontalGlue());
    }

    protected void addTools() {
    	super.addTools();

    	toolBar.addSeparator();

    	toolBar.add(createRegionDrillDownButton(displayModel.cghResults()));

    }

    protected void customInitComponents() {
        super.customInitComponents();

        AbstractAction showProbes = new AbstractAction("Show Probes") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The region is read from the current combo box and the aggregate view's visible
                // x-range, so it matches what the user is looking at when the action fires.
                int chrom = ChromosomeRegion.chrToIndex(chromosomeComboBox
                        .getSelectedItem().toString());
                double start = aggregatePanel.getView().globalRect().getMinX();
                double end = aggregatePanel.getView().globalRect().getMaxX();
                final ChromosomeRegion r = new ChromosomeRegion(chrom,
                        start, end);
                // The sample list and region are captured as finals before the worker starts, so
                // the background step uses this snapshot.
                final List<Sample> samples = mostlyVisible();

                BdSwingxWorker worker = new BdSwingxWorker() {
                    Window w;
                    @Override
                    protected Object compute(ProgressDone progress) {
                        // The dialog is created inside compute so the slow work gets the progress
                        // callback; it is only made visible in finishUp.
                        w = ProbeViewPanel.createDialog(
                                ChromosomeInsertionDeletionPanel.this, r,
                                samples, progress);

                        return null;
                    }

                    @Override
                    protected void finishUp(boolean cancelled) {
                        // The window is shown via invokeLater only when compute produced one.
                        if (w != null)
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    w.setVisible(true);
                                }
                            });
                    }
                };
                worker.start(true);

            }
        };
        Action[] actions = { showProbes };
        idMenuBar.add(UIUtil.createActionPanel(actions, false,
                3));
    }

    public void setChromosome(String chrom) {
        chromosomeComboBox.setSelectedItem(chrom);
    }

    public void setChromosomeRegion(ChromosomeRegion chrReg) {
        // The chromosome is selected first, then start and end are applied as a separate step.
        chromosomeComboBox.setSelectedItem(chrReg.chromName());
        setStartEnd(chrReg.start(), chrReg.end());
    }

    @Override
    protected InsertionDeletionPanel.ViewInfo createViewInfo() {
        return new InsertionDeletionPanel.ChromosomeViewInfo() {
            @Override
            public void handleAggregateClick(double x, double y) {
                doAggregateClick(x, y);
            }
        };
    }

    /**
     * Display the modal dialog that allows the user to adjust the filter
     * parameters.
     */
    @Override
    protected void performFiltering() {
        FilterOptionsDialog dialog = new FilterOptionsDialog(
                (JFrame) this.getTopLevelAncestor());
        // Zoom-rect use is switched off and the analysis rerun only when the dialog reports that
        // analysis should proceed.
        if (dialog.performAnalysis()) {
            DisplayOptions.getInstance().useZoomRect = false;
            NexusLongRunningOperations.performAnalysis();
        }
    }
}

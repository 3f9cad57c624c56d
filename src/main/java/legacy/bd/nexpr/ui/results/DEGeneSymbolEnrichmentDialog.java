/*
 * Shows, for one annotation value, the probes whose gene symbols carry it, in results tabs with
 * the differentially regulated probes preselected. Matching probes are collected on the calling
 * thread, and the regulation test runs in a worker. The worker's finishUp then builds the tabs and
 * queues a modal dialog to display them.
 */
package legacy.bd.nexpr.ui.results;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import legacy.bd.framework.ProgressDone;
import legacy.bd.nexcommon.annotations.OntologyValueMaps;
import legacy.bd.nexpr.data.ComparisonParameters;
import legacy.bd.nexpr.data.ComparisonResultSet;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.DialogUtil;
import legacy.bd.util.Maps;

public class DEGeneSymbolEnrichmentDialog extends GeneSymbolEnrichmentDialog {
    private ComparisonResultSet compResSet;
    private ComparisonParameters compParams;

    public DEGeneSymbolEnrichmentDialog(OntologyValueMaps ontMaps,
                                        ComparisonResultSet compRes,
                                        ComparisonParameters comparisonParams) {
        super(ontMaps, compRes.probes());
        this.compResSet = compRes;
        this.compParams = comparisonParams;
    }

    @Override
    protected void showProbesWithValue(final String title, final String annotValue, Map<String, Set<String>> gsToAnnot, Set<String> selectedGenes, final JDialog parent) {
        Set<String> gss = Maps.having(gsToAnnot, annotValue);
        // Inverting the symbol annotation map gives a lookup from gene symbol to its probes. Null
        // or empty symbols are skipped, and symbols with no probes add nothing.
        final Map<String, Set<String>> gsToProbes = Maps.invert(ontologyMaps.allGSAnnot());
        final Set<String> probes = new HashSet<>();
        for (String gs : gss) {
            if (gs != null && gs.length() > 0) {
                Set<String> gsToPr = gsToProbes.get(gs);
                if (gsToPr != null) {
                    probes.addAll(gsToPr);
                }
            }
        }

        BdSwingxWorker<Set<String>, Object> worker = new BdSwingxWorker<Set<String>, Object>(parent, false) {
            @Override
            protected Set<String> compute(ProgressDone progress) {
                return getDiffRegProbes(probes);
            }

            @Override
            protected void finishUp(boolean cancelled) {
                // The inverted map is used only to collect probes, so it is cleared once the
                // worker finishes.
                gsToProbes.clear();
                Set<String> diffRegProbes = bdGet();

                // The tabs list every matching probe, but only those that getDiffRegProbes found
                // regulated are selected.
                final ResultsTabs resultsTabs = new ResultsTabs(compResSet, probes, false, compParams);
                resultsTabs.getTablePane().selectProbes(diffRegProbes);

                // setVisible on a modal dialog blocks until the dialog closes, so showing it later
                // lets finishUp return first.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        showComparisonResults(resultsTabs, parent, title, annotValue);
                    }
                });
            }
        };
        worker.start(false);
    }

    private Set<String> getDiffRegProbes(Set<String> probes) {
        Set<String> diffRegProbes = new HashSet<>();
        for (String probe : probes) {
            // A probe counts as differentially regulated if any comparison gives a nonzero
            // regulation at the configured value and p-value thresholds. The loop stops at the
            // first such comparison, and a probe missing from the result set (indexOf -1) is never
            // added.
            for (int i = 0; i < compResSet.compCount(); i++) {
                int pRow = compResSet.probes().indexOf(probe);
                if (pRow != -1) {
                    byte regulation = compResSet.getRegulation(i, pRow, compParams.valueThreshold(), compParams.pvalueThreshold());
                    if (0 != regulation) {
                        diffRegProbes.add(probe);
                        break;
                    }
                }
            }
        }
        return diffRegProbes;
    }

    private void showComparisonResults(ResultsTabs resultsTabs, JDialog parent, String title, String annotValue) {
        JDialog probesDialog = new JDialog(parent);
        probesDialog.setModal(true);
        probesDialog.setTitle("Probes with " + title + ":" + annotValue);
        probesDialog.add(resultsTabs);
        probesDialog.setSize(DialogUtil.getHeightRelativeScreenSize(1.0, 0.60D));
        probesDialog.setLocation(DialogUtil.getCenteredDialogLocation(probesDialog));
        probesDialog.setVisible(true);
    }
}

package legacy.bd.nexpr.ui.results;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JFrame;

import legacy.bd.math.EnrichmentAnalysis;
import legacy.bd.nexcommon.annotations.OntologyValueMaps;
import legacy.bd.nexcommon.ui.EnrichmentTableModel;
import legacy.bd.ui.TabbedTableViewer;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.util.Maps;

import org.jdesktop.swingx.JXTable;

/**
 * Enrichment of the gene symbols of selected probes in the ontology terms and user gene sets,
 * against the symbols of all the probes given; one tab per ontology. Clicking a term hands it to
 * showProbesWithValue.
 */
public abstract class GeneSymbolEnrichmentDialog extends TabbedTableViewer {
    protected OntologyValueMaps ontologyMaps;
    private List<String> allProbes;

    public GeneSymbolEnrichmentDialog(OntologyValueMaps ontMaps, List<String> probes) {
        super("Gene Symbol Enrichment");
        ontologyMaps = ontMaps;
        allProbes = probes;
    }

    /**
     * Shows the probes whose symbols carry annotValue of the kind named by title; gsToAnnot maps
     * each symbol to its values of that kind and selectedGenes are the symbols of the selection.
     */
    protected abstract void showProbesWithValue(String title, String annotValue, Map<String, Set<String>> gsToAnnot,
                                                Set<String> selectedGenes, JDialog parent);

    /**
     * Computes the enrichment of the selected probes' symbols and shows it in a dialog over the
     * frame.
     */
    public void show(JFrame parent, Set<String> selectedProbes) {
        // Tabs from an earlier show are cleared, so the tables line up by index with the kinds
        // built below.
        removeAll();
        Map<String, String> probeToSymbol = ontologyMaps.allGSAnnot();
        Set<String> universe = new HashSet<String>();
        for (String probe : allProbes) {
            String gs = probeToSymbol.get(probe);
            // The universe is the distinct non-empty symbols of the given probes; probes without a
            // symbol are left out.
            if (gs != null && gs.length() > 0) universe.add(gs);
        }
        final Set<String> selectedGenes = new HashSet<String>();
        for (String probe : selectedProbes) {
            String gs = probeToSymbol.get(probe);
            // A selected probe counts only through its symbol in the universe, so several probes
            // sharing one symbol count once.
            if (gs != null && universe.contains(gs)) selectedGenes.add(gs);
        }

        List<String> kinds = new ArrayList<String>();
        for (String kind : ontologyMaps.standardOntologyNames()) {
            kinds.add(kind);
        }
        if (ontologyMaps.getUserGeneSets() != null) {
            kinds.addAll(ontologyMaps.getUserGeneSets().keySet());
        }

        final List<Map<String, Set<String>>> kindMaps = new ArrayList<Map<String, Set<String>>>();
        for (String kind : kinds) {
            // Symbol to values of this kind, over the symbols of the given probes only.
            Map<String, Set<String>> gsToAnnot = new HashMap<String, Set<String>>();
            // This turns each term's set of symbols into each symbol's set of terms.
            Map<String, Set<String>> all = Maps.setInvert(ontologyMaps.getTermToSetMap(kind));
            for (Map.Entry<String, Set<String>> e : all.entrySet()) {
                if (universe.contains(e.getKey())) gsToAnnot.put(e.getKey(), e.getValue());
            }
            EnrichmentAnalysis<String, String> analysis = new EnrichmentAnalysis<String, String>(gsToAnnot, universe);
            EnrichmentTableModel model = new EnrichmentTableModel(analysis.analyze(selectedGenes),
                                                                  Math.max(1, analysis.numberOfTests()));
            addTable(kind, model, "P-Value");
            // The kinds, tables and kindMaps lists share indexes: tab i shows kind i with map i.
            kindMaps.add(gsToAnnot);
        }

        title = "Enrichment of " + selectedGenes.size() + " symbols among " + universe.size();
        final JDialog dlg = (JDialog) buildDialog(parent);
        for (int i = 0; i < tables.size(); i++) {
            final JXTable table = tables.get(i);
            final String kind = kinds.get(i);
            final Map<String, Set<String>> gsToAnnot = kindMaps.get(i);
            table.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent evt) {
                    int row = table.rowAtPoint(evt.getPoint());
                    int col = table.columnAtPoint(evt.getPoint());
                    // A click on a term opens its probes.
                    if (row < 0 || col < 0 || table.getColumnModel().getColumn(col).getModelIndex() != 0) return;
                    TableSorter sorter = (TableSorter) table.getModel();
                    // The clicked row is a view index, so it goes through the sorter to find the
                    // model row before column 0 is read.
                    String term = sorter.getTableModel().getValueAt(sorter.modelIndex(row), 0).toString();
                    showProbesWithValue(kind, term, gsToAnnot, selectedGenes, dlg);
                }
            });
        }
        showDialog(false);
    }
}

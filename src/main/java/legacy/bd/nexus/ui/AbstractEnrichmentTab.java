/*
 * Builds a tabbed viewer of enrichment results for a set of chromosome regions. The constructor
 * maps each gene symbol of the organism to its location and collects the genes that fall in the
 * regions, either by direct overlap or, when a gene inclusion buffer is set, through the
 * organism's buffered lookup. It then adds one sorted table per category: three fixed annotation
 * categories, each external data source with selected items, and each external gene-set
 * collection. Each table is backed by an EnrichmentTableModel that combines enrichment p-values,
 * Benjamini-Hochberg bounds and, optionally, Markov-process p-values. Clicking a term cell passes
 * that term to the subclass's showTerm, which can call getBaseTableModel to build a gene
 * drill-down table.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.math.EnrichmentAnalysis;
import legacy.bd.math.MultipleTestCorrection;
import legacy.bd.nexcommon.ui.SymbolDrillDown;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.externaldata.ExternalComparison;
import legacy.bd.nexus.externaldata.ExternalData;
import legacy.bd.nexus.significance.MarkovProcessSignificance;
import legacy.bd.ui.TabbedTableViewer;
import legacy.bd.ui.table.ImmutableTableModel;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.util.Maps;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.decorator.PatternPredicate;

public abstract class AbstractEnrichmentTab extends TabbedTableViewer {
    private static final String MP_PVALUE_NAME = "MP P-Value";
    private static final String PVALUE_NAME = "P-Value";

    /**
     * Read once when the class loads; when true, both drill-down models show a placeholder in the
     * Gene column instead of the symbol.
     */
    private static final boolean isDemo = CapabilityManager.isDemo();
    
    private Organism organism;
    /**
     * Built from the constructor's organism and regions; computeMPValues asks it for a probability
     * distribution over each term's member regions.
     */
    private MarkovProcessSignificance mpsig;
    /**
     * Read once per tab. Zero means genes must overlap the regions directly, and extend returns
     * its input unchanged; any other value switches both to buffered mode.
     */
    protected final double geneInclusionBuffer;
    
    protected AbstractEnrichmentTab(Organism org, ChromosomeRegion[] regions) {
        // regions must hold at least one element, because createTitle reads regions[0].
        super("Enrichment - " + createTitle(regions));
        organism = org;

        geneInclusionBuffer = ProgramSpecificBehaviors.current().getGeneInclusionBuffer();
        
        // Must be assigned before any tab is added, because addEnrichmentTab may call
        // computeMPValues, which uses it.
        mpsig = new MarkovProcessSignificance(org, regions);
        
        ValuedGenome<String> genes = organism.genes();
        // If a symbol appears at several regions, the one that comes last from allRegions wins,
        // because put overwrites the earlier entry.
        Map<String, ChromosomeRegion> allGenes = locationMap(genes);

        Set<String> includedGenes;
        if(geneInclusionBuffer == 0) {
            includedGenes = getValues(genes, regions);
        } else {
            // The organism returns valued regions for the buffered selection; only their symbol
            // values are kept, so a gene returned more than once counts once.
            ValuedRegionList<String> valueSet = org.getMethylAffectedGenes(regions, geneInclusionBuffer);
            includedGenes = new HashSet<String>(valueSet.size());
            for(ValuedRegion<String> vr : valueSet) {
                includedGenes.add(vr.getValue());
            }
        }
        
        // The three fixed categories share one background (allGenes) and one selection; each
        // category takes its annotations from the organism's external annotation map.
        addEnrichmentTab("Biological Process", allGenes, includedGenes);
        addEnrichmentTab("Cellular Component", allGenes, includedGenes);
        addEnrichmentTab("Molecular Function", allGenes, includedGenes);

        // Tabs appear in this order: fixed categories first, then external data, then gene-set
        // collections.
        addExternalDataTabs(regions);
        addExternalGeneSetTabs(allGenes, includedGenes);
    }

    /**
     * Widens every region by the buffer on both sides and clamps it to the chromosome. For
     * example, start 100, end 500, buffer 1000 and maxEnd 1200 give max(-900, 0) = 0 and min(1500,
     * 1200) = 1200. With a zero buffer the same list object is returned.
     */
    protected List<ChromosomeRegion> extend(List<ChromosomeRegion> orig) {
        if(geneInclusionBuffer == 0) {
            return orig;
        }
        
        List<ChromosomeRegion> result = new ArrayList<ChromosomeRegion>(orig.size());
        for(ChromosomeRegion reg : orig) {
            // Clamping keeps the widened region inside [0, maxEnd] of its chromosome.
            double extStart = Math.max(reg.start() - geneInclusionBuffer, 0.0);
            double extEnd = Math.min(reg.end() + geneInclusionBuffer, organism.chromosomes()[reg.chromosome()].maxEnd);

            result.add(new ChromosomeRegion(reg.chromosome(), extStart, extEnd));
        }

        return result;
    }
    
    /**
     * Returns the union of symbols overlapping any region; a symbol hit by several regions appears
     * once. A null genome gives an empty set.
     */
    private Set<String> getValues(ValuedGenome<String> entries,
            ChromosomeRegion[] regions) {
        if(entries == null) {
            return new HashSet<String>();
        }
        
        Set<String> result = new HashSet<String>();
        for(int i = 0; i < regions.length; i++) {
            ValuedRegionList<String> es = entries.getOverlapping(regions[i]);
            for(ValuedRegion<String> vr : es) {
                result.add(vr.getValue());
            }
        }
        return result;
    }

    /**
     * A data source gets a tab only if at least one of its items is selected.
     */
    private void addExternalDataTabs(ChromosomeRegion[] regions) {
        for(ExternalData ed : Project.currentProject().externalDataManager().getData()) {
            if(ed.selectedItems().getSize() > 0) {
                addExternalDataTab(regions, ed);
            }
        }
    }
    
    /**
     * External data uses its own domain for both the location map and the selected symbols,
     * instead of the organism's genes.
     */
    private void addExternalDataTab(ChromosomeRegion[] regions, ExternalData ed) {
        Map<String, Set<String>> mapping = symbolComparisonMap(ed);
        Set<String> included = getValues(ed.domain(), regions);
        
        addEnrichmentTab(ed.getType(), mapping, locationMap(ed.domain()), included);
    }
    
    /**
     * Each collection's name becomes a tab title, and its map goes through Maps.setInvert before
     * it is used as the annotation map.
     */
    private void addExternalGeneSetTabs(Map<String, ChromosomeRegion> allGenes, Set<String> includedGenes) {
        Map<String, Map<String, Set<String>>> map = organism.getExternalGeneSets().getSetCollections();
        for(Map.Entry<String, Map<String, Set<String>>> entry : map.entrySet()) {
            Map<String, Set<String>> value = entry.getValue();
            Maps.setInvert(value);
            addEnrichmentTab(entry.getKey(), value, allGenes, includedGenes);
        }
    }
    
    /**
     * Maps every symbol in the data's domain to the names of the selected comparisons that select
     * it. Example: with domain {A, B, C} and comparison X selecting A and D, the result is A->{X},
     * B->{}, C->{}, and D is printed to stderr and skipped.
     */
    private static Map<String, Set<String>> symbolComparisonMap(ExternalData exp) {
        Set<String> allGenes = exp.domain().getValues();
        // Initial capacity is twice the domain size, so filling the map does not force a resize.
        Map<String, Set<String>> result = new HashMap<String, Set<String>>(allGenes.size()*2); 
        for(String gene : allGenes) {
            // Every domain symbol starts with an empty set, so genes chosen by no comparison still
            // count in the background.
            result.put(gene, new HashSet<String>(0));
        }

        for(String name : exp.selectedItemNames()) {
            ExternalComparison comp = exp.getByName(name);
            for(String g : comp.selectedSymbols()) {
                if(result.get(g) == null) {
                    System.err.println("bad gene: " + g);
                    continue;
                }
                result.get(g).add(name);
            }
        }
        
        return result;
    }

    /**
     * Maps each symbol value in the genome to its region.
     */
    private static Map<String, ChromosomeRegion> locationMap(ValuedGenome<String> vals) {
        Map<String, ChromosomeRegion> result = new HashMap<String, ChromosomeRegion>();
        for(ValuedRegion<String> v : vals.allRegions()) {
            result.put(v.getValue(), v.getRegion());
        }
        return result;
    }
    
    /**
     * Fetches this category's annotations only for symbols present in allGenes, then hands them to
     * the general overload.
     */
    private void addEnrichmentTab(String name, Map<String, ChromosomeRegion> allGenes, Set<String> includedGenes) {
        Map<String, Set<String>> bpAnnots = organism.getExternalAnnotationMap().getAnnotations(name, allGenes.keySet());
        addEnrichmentTab(name, bpAnnots, allGenes, includedGenes);
    }
    
    /**
     * bpAnnots maps symbol to terms. The steps are: analyze the selected symbols, optionally
     * compute MP p-values, add the table, set the highlighters and default sort, then attach a
     * click handler.
     */
    private void addEnrichmentTab(String name, Map<String, Set<String>> bpAnnots, 
            Map<String, ChromosomeRegion> locations, Set<String> includedSymbols) {
        EnrichmentAnalysis<String, String> enrichment = new EnrichmentAnalysis<String, String>(bpAnnots);
        Map<String, EnrichmentAnalysis.Result> result = enrichment.analyze(includedSymbols);
        boolean hasMPPValues = ProgramSpecificBehaviors.current().hasMPPValues();
        final Map<String, Double> mpvalues;
        if(hasMPPValues) {
            mpvalues = computeMPValues(bpAnnots, locations, includedSymbols);
        } else {
            mpvalues = null;
        }
        
        // addTable returns the index of the new table in the inherited tables list; that index is
        // used to fetch the JXTable.
        int t = addTable(name, new EnrichmentTableModel(result, mpvalues, enrichment.numberOfTests()));
        final JXTable table = tables.get(t);

        // The column is found by its header text, which must match the name
        // EnrichmentTableModel.getColumnName returns for TERM.
        int termCol = table.getColumn("Term").getModelIndex();
        // The term column gets a blue foreground highlighter keyed to its model index, layered
        // over quicksilver striping.
        ColorHighlighter chigh = new ColorHighlighter(new PatternPredicate("", 0, termCol), null, Color.BLUE);
        table.setHighlighters(new Highlighter[] { HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER), chigh });

        // The table's model is cast to the TableSorter that wraps EnrichmentTableModel;
        // displayTermDetails relies on the same wrapping.
        TableSorter sorter = (TableSorter)table.getModel();
        int sortColumn;
        // Default sort uses the MP p-value column when those values exist, otherwise the plain
        // p-value column; the header names must match getColumnName.
        if(hasMPPValues) {
            sortColumn = table.getColumn(MP_PVALUE_NAME).getModelIndex();
        } else {
            sortColumn = table.getColumn(PVALUE_NAME).getModelIndex();
        }
        sorter.setSortingStatus(sortColumn, 1);
        // Fires a data change so the view redraws in the new sort order.
        sorter.fireTableDataChanged();

        // Fires on every click; displayTermDetails ignores clicks outside the term column.
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                displayTermDetails(table, evt.getPoint(), name, includedSymbols);
            }
        });
    }

    /**
     * Compute a map of terms to an associated probability of observing k or more genes in the term
     * with k being the number of observed genes shown to be annotated with the term.
     * 
     * @param bpAnnots A map of symbol to annotations
     * @param locations A map of symbol to location
     * @param includedSymbols The symbols we are interested in
     * @return A map of terms to probabilities
     */
    private Map<String,Double> computeMPValues(Map<String, Set<String>> bpAnnots,
            Map<String, ChromosomeRegion> locations, Set<String> includedSymbols) {
        // A term gets an entry only if at least one selected symbol carries it; getValueAt shows
        // 1.0 for terms without an entry.
        Map<String, Double> result = new HashMap<String, Double>();

        Map<String, Integer> includedTermCounts = termCounts(includedSymbols, bpAnnots);
        // For those terms, collects every annotated symbol (background genes included), not just
        // the selected ones, as the term's members.
        Map<String, Set<String>> termToSymbols = getSymbols(bpAnnots, includedTermCounts.keySet());
        for(String term : termToSymbols.keySet()) {
            Set<String> termMembers = termToSymbols.get(term);
            List<ChromosomeRegion> regions = new ArrayList<ChromosomeRegion>(termMembers.size());
            for(String tm : termMembers) {
                if(locations.get(tm) != null) { // skip symbols without a known location
                    regions.add(locations.get(tm));
                }
            }

            double[] probs = mpsig.probability(regions);
            
            // Never null, because termToSymbols was seeded from the keys of includedTermCounts.
            int includedCount = includedTermCounts.get(term);
            double pval = 0;
            // probs[i] is treated as the chance that exactly i members are hit, so the upper-tail
            // sum gives P(at least includedCount). Example: probs [0.5, 0.3, 0.15, 0.05] with
            // includedCount 2 gives 0.15 + 0.05 = 0.2. If includedCount is at least probs.length,
            // the value stays 0.
            for(int i = probs.length-1; i >= includedCount; i--) {
                pval += probs[i];
            }
            result.put(term, pval);
        }
        
        return result;
    }

    /**
     * Inverts symbol->terms into term->symbols, restricted to the given terms; every requested
     * term gets an entry even if no symbol maps to it.
     */
    private Map<String, Set<String>> getSymbols(Map<String, Set<String>> symbolToTerms, Set<String> terms) {
        Map<String, Set<String>> termToSymbols = new HashMap<String, Set<String>>();
        for(String t : terms) {
            termToSymbols.put(t, new HashSet<String>());
        }
        
        for(String symbol : symbolToTerms.keySet()) {
            Set<String> sterms = symbolToTerms.get(symbol);
            for(String st : sterms) {
                if(terms.contains(st)) {
                    termToSymbols.get(st).add(symbol);
                }
            }
        }
        
        return termToSymbols;
    }

    /**
     * Counts how many of the given symbols carry each term. Example: A->{t1, t2} and B->{t1} give
     * t1=2, t2=1. Symbols with no entry are skipped.
     */
    private Map<String, Integer> termCounts(Set<String> symbols, Map<String, Set<String>> symbolToTerms) {
        Map<String, Integer> result = new HashMap<String, Integer>();
        
        for(String s : symbols) {
            Set<String> terms = symbolToTerms.get(s);
            if(terms == null) {
                continue;
            }
            for(String t : terms) {
                if(result.containsKey(t)) {
                    result.put(t, result.get(t)+1);
                } else {
                    result.put(t, 1);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Paints a cell in column 0 with a yellow background when its string value is one of the
     * selected symbols.
     */
    public class ContainsHighlighter extends ColorHighlighter {
        public ContainsHighlighter(final Set<String> includedSymbols) {
            super(Color.YELLOW, null);
            setHighlightPredicate(new HighlightPredicate.ColumnHighlightPredicate(new int[] {0}) {
                public boolean isHighlighted(Component component, ComponentAdapter adapter) {
                    return includedSymbols.contains(adapter.getString());
                }
            });
        }
    }
    
    /**
     * Gives any column the same blue foreground highlighter that the term column uses.
     */
    protected Highlighter linkHighlighter(int col) {
        return new ColorHighlighter(new PatternPredicate("", 0, col), null, Color.BLUE);
    }
    
    /**
     * Acts only on clicks under the header named colName and on a valid row. A right click opens
     * the symbol menu at the click point; any other button runs the search for the cell's value.
     */
    protected MouseListener geneDrillDownListener(final String colName) {
        return new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                JXTable table = (JXTable)evt.getSource();
                int col = table.columnAtPoint(evt.getPoint());
                TableColumn tCol = table.getColumnModel().getColumn(col);
                // Compares the header text, so the handler keeps working after the user reorders
                // columns.
                if(tCol.getHeaderValue().equals(colName)) {
                    int row = table.rowAtPoint(evt.getPoint());
                    if(row < 0 || row >= table.getRowCount()) {
                        return;
                    }

                    Object value = table.getValueAt(row, col);

                    SymbolDrillDown dd = new SymbolDrillDown(organism.getWebBases(), 
                            value.toString());
                    if(evt.getButton() == MouseEvent.BUTTON3) { // right click
                        dd.showMenu(table, evt.getX(), evt.getY());
                    } else {
                        dd.displaySearch();
                    }
                }
            }
        };
    }
    
    private void displayTermDetails(JXTable table, Point p, String kind, Set<String> includedSymbols) {
        int col = table.columnAtPoint(p);
        // Converts the view column to its model index before comparing it with TERM, so reordered
        // columns are still recognised.
        col = table.getColumnModel().getColumn(col).getModelIndex();
        if(col == EnrichmentTableModel.TERM) { // term column
            // get row
            int row = table.rowAtPoint(p);
            if(row < 0 || row >= table.getRowCount()) {
                return;
            }

            // Maps the sorted view row back to the underlying model row; reading the sorter
            // directly would give the wrong term once the table is sorted.
            int modelRow = ((TableSorter)table.getModel()).modelIndex(row);
            
            EnrichmentTableModel underlyingModel = (EnrichmentTableModel)((TableSorter)table.getModel()).getTableModel();
            // TERM is 0, which adjustColIndex never shifts, so this reads the term key in both
            // column layouts.
            String term = underlyingModel.getValueAt(modelRow, col).toString();
            
            showTerm(kind, term, includedSymbols);
        }
    }
    
    /**
     * kind is the tab name, that is, the category, external data type or gene-set collection that
     * the term belongs to.
     */
    protected abstract void showTerm(String kind, String term, Set<String> includedSymbols);

    /**
     * Tries the kind first as an external data name, which gives a three-column model with
     * regulation. Otherwise it looks for a gene-set collection with that name, inverted to
     * term->genes, and finally falls back to the annotation map.
     */
    protected DrillDownTableModel getBaseTableModel(String kind, String term) {
        ExternalData data;
        if((data = Project.currentProject().getExternalData(kind)) != null) {
            Set<String> genes = data.getByName(term).selectedSymbols();
            return new BaseExternalTableModel(data.getByName(term), organism.genes().find(genes));
        }

        // This empty set is replaced in both branches below.
        Set<String> genes = new HashSet<String>();
        Map<String, Map<String, Set<String>>> extGS = organism.getExternalGeneSets().getSetCollections();
        Map<String, Set<String>> extGSmap = extGS.get(kind);
        if(extGSmap != null) {
            genes = Maps.setInvert(extGSmap).get(term);
        } else {
            genes = organism.getExternalAnnotationMap().getKeysWithAnnotation(kind, term);
        }
        return new BaseDrillDownTableModel(organism.genes().find(genes));
    }
    
    /**
     * A single region gives its own string; several regions give the first one followed by " ...
     * ".
     */
    private static String createTitle(ChromosomeRegion[] regions) {
        if(regions.length > 1) {
            return regions[0].toString() + " ... ";
        }

        return regions[0].toString();
    }
    
    /**
     * Rows are only the terms with present > 0. Without MP values, the six logical columns drop to
     * five through adjustColIndex.
     */
    private static class EnrichmentTableModel extends AbstractTableModel {
        private Map<String, EnrichmentAnalysis.Result> values;
        private List<String> keys;
        private double[] qbounds;
        private Map<String, Double> mpvalues;
        
        private EnrichmentTableModel(Map<String, EnrichmentAnalysis.Result> evalues, Map<String, Double> mpvals,
                int numberOfTests) {
            values = evalues;
            // Row order follows the key set's iteration order, and qbounds is indexed in that same
            // order.
            Set<String> candidateKeys = values.keySet();
            keys = new ArrayList<String>(candidateKeys.size());
            for(String s : candidateKeys) {
                if(values.get(s).present > 0) {
                    keys.add(s);
                }
            }
            
            mpvalues = mpvals;
            qbounds = computeQBounds(numberOfTests);
        }
        
        private boolean hasMPPValue() {
            return mpvalues != null;
        }
        
        /**
         * Pads the p-value array to numberOfTests with 1s, so tests for terms not shown still
         * count in the correction. Example: 4 tests and shown p-values 0.01 and 0.04 give [0.01,
         * 0.04, 1, 1]. numberOfTests must be at least keys.size().
         */
        private double[] computeQBounds(int numberOfTests) {
            double[] pvalues = new double[numberOfTests];
            Arrays.fill(pvalues, 1);
            
            for(int i = 0; i < keys.size(); i++) {
                pvalues[i] = values.get(keys.get(i)).pvalue;
            }
            
            double[] qvs = MultipleTestCorrection.benjaminiHochberg(pvalues);
            double[] result = new double[keys.size()];
            // Keeps only the first keys.size() corrected values, so qbounds[i] belongs to
            // keys.get(i).
            System.arraycopy(qvs, 0, result, 0, result.length);
            return result;
        }

        public int getRowCount() {
            return keys.size();
        }

        public int getColumnCount() {
            // The MP p-value column exists only when mpvalues was supplied.
            return hasMPPValue() ? 6 : 5;
        }

        /**
         * Without MP values, raw indexes at or above 2 move up by one. Example: raw 2 becomes
         * QBOUND (3) and raw 4 becomes TOTAL (5). With MP values the index is unchanged.
         */
        private int adjustColIndex(int ind) {
            if(!hasMPPValue() && ind >= PVALUE+1) {
                return ind+1;
            } else {
                return ind;
            }
        }
        
        public Object getValueAt(int rowIndex, int rawColumnIndex) {
            int columnIndex = adjustColIndex(rawColumnIndex);
            
            String key = keys.get(rowIndex);
            EnrichmentAnalysis.Result result = values.get(key);
            switch(columnIndex) {
                case TERM:
                    return key;
                case PVALUE:
                    return result.pvalue;
                // Reached only when mpvalues is non-null, because adjustColIndex skips index 2
                // otherwise. A term with no MP value shows 1.0.
                case MP_PVALUE:
                    Double mpval = mpvalues.get(key);
                    if(mpval == null) {
                        return 1.0;
                    } else {
                        return mpval;
                    }
                case QBOUND:
                    // Indexed by model row, which matches the order computeQBounds used.
                    return qbounds[rowIndex];
                case PRESENT:
                    return result.present;
                case TOTAL:
                    return result.totalSize;
                default:
                    throw new IllegalStateException();
            }
        }
        
        public String getColumnName(int rawColumn) {
            int column = adjustColIndex(rawColumn);
            
            switch(column) {
                case TERM:
                    return "Term";
                case PVALUE:
                    return PVALUE_NAME;
                case MP_PVALUE:
                    return MP_PVALUE_NAME;
                case QBOUND:
                    return "Q-Bound";
                case PRESENT:
                    return "Present";
                case TOTAL:
                    return "Total";
                default:
                    throw new IllegalStateException();
            }
        }
        
        public Class getColumnClass(int rawColumnIndex)  {
            int columnIndex = adjustColIndex(rawColumnIndex);
                    
            switch(columnIndex) {
                case TERM:
                    return String.class;
                case PVALUE:
                    return Double.class;
                case MP_PVALUE:
                    return Double.class;
                case QBOUND:
                    return Double.class;
                case PRESENT:
                    return Integer.class;
                case TOTAL:
                    return Integer.class;
                default:
                    throw new IllegalStateException();
            }
        }
        
        /**
         * Logical column ids in the full six-column layout; the raw indexes the table sees are
         * mapped onto these.
         */
        private static final int TERM = 0;
        private static final int PVALUE = 1;
        private static final int MP_PVALUE = 2;
        private static final int QBOUND = 3;
        private static final int PRESENT = 4;
        private static final int TOTAL = 5;
    }

    /**
     * Drill-down rows for one external comparison: gene, location, and that gene's regulation in
     * the comparison.
     */
    protected static class BaseExternalTableModel extends ImmutableTableModel implements DrillDownTableModel {
        ValuedRegionList<String> genes;
        ExternalComparison comp;

        public BaseExternalTableModel(ExternalComparison c, ValuedRegionList<String> gl) {
            comp = c;
            genes = gl;
        }

        public int getRowCount() {
            return genes.size();
        }

        public int getColumnCount() {
            return 3;
        }

        public String getColumnName(int columnIndex) {
            switch(columnIndex) {
                case 0:
                    return "Gene";
                case 1:
                    return "Location";
                case 2:
                    return "Regulation";
                default:
                    throw new IllegalArgumentException();
            }
        }

        public Class<?> getColumnClass(int columnIndex) {
            return columnIndex == 1 ? ChromosomeRegion.class : String.class;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            switch(columnIndex) {
                case 0:
                    // In demo mode only the displayed value is masked; getGene and getGenes still
                    // return real symbols.
                    return isDemo ? "xxxxx" : getGene(rowIndex);
                case 1:
                    return getRegion(rowIndex);
                case 2:
                    // The regulation lookup uses the real symbol even when the Gene column is
                    // masked.
                    return comp.getDifferentialData(getGene(rowIndex)).getRegulation();
                default:
                    throw new IllegalArgumentException();
            }
        }
        
        public String getGene(int rowIndex) {
            return genes.get(rowIndex).getValue();
        }
        
        public ChromosomeRegion getRegion(int i) {
            return genes.get(i).getRegion();
        }
        
        /**
         * Builds a fresh list of regions in row order.
         */
        public List<ChromosomeRegion> getRegions() {
            List<ChromosomeRegion> result = new ArrayList<ChromosomeRegion>();
            for(int i = 0; i < getRowCount(); i++) {
                result.add(getRegion(i));
            }
            
            return result;
        }
        
        public List<String> getGenes() {
            return genes.extractValuesAsList();
        }
    }
    
    /**
     * Two-column drill-down with gene and location, used for annotation terms and gene-set terms.
     */
    protected static class BaseDrillDownTableModel extends ImmutableTableModel implements DrillDownTableModel {
        private ValuedRegionList<String> genes;

        public BaseDrillDownTableModel(ValuedRegionList<String> glist) {
            genes = glist;
        }

        public int getRowCount() {
            return genes.size();
        }

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int columnIndex) {
            switch(columnIndex) {
                case 0:
                    return "Gene";
                case 1:
                    return "Location";
                default:
                    throw new IllegalArgumentException();
            }
        }

        public Class<?> getColumnClass(int columnIndex) {
            return columnIndex == 1 ? ChromosomeRegion.class : String.class;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            switch(columnIndex) {
                case 0:
                    return isDemo ? "xxxxx" : getGene(rowIndex);
                case 1:
                    return getRegion(rowIndex);
                default:
                    throw new IllegalArgumentException();
            }
        }
        
        public String getGene(int rowIndex) {
            return genes.get(rowIndex).getValue();
        }
        
        public List<String> getGenes() {
            return genes.extractValuesAsList();
        }
        
        public ChromosomeRegion getRegion(int i) {
            return genes.get(i).getRegion();
        }
        
        public List<ChromosomeRegion> getRegions() {
            List<ChromosomeRegion> result = new ArrayList<ChromosomeRegion>();
            for(int i = 0; i < getRowCount(); i++) {
                result.add(getRegion(i));
            }
            
            return result;
        }
    }
    
    /**
     * The model type that getBaseTableModel returns, adding row-wise access to genes and regions
     * on top of TableModel.
     */
    protected static interface DrillDownTableModel extends TableModel {
        public String getGene(int rowIndex);
        public ChromosomeRegion getRegion(int i);
        public List<ChromosomeRegion> getRegions();
        public List<String> getGenes();
    }
}

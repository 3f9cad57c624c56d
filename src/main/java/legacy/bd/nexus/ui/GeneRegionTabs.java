/*
 * Builds and shows a tabbed table dialog listing the annotation features that overlap one or more
 * chromosome regions. The public displayRegion and displayCNVs entry points collect features for
 * the regions from the current project's organism: genes, CNVs, miRNAs, probes per probe type,
 * selected custom tracks and external data. They pass these to one private displayRegion, which
 * creates an instance, adds a tab for each non-empty feature set and opens the dialog. Tab
 * builders share the inherited tables list, so the index returned by addTable is later used to
 * fetch that tab's JXTable for renderers, hidden columns and clickable link columns. When CGH
 * results are supplied, a Query action is added that is enabled only on tabs whose title is a
 * known query type.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexcommon.annotations.ExplicitAnnotationMap;
import legacy.bd.nexcommon.ui.SymbolDrillDown;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.CnvAnnotTableModel;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.ProbeTypeValuedGenomePair;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.externaldata.ExternalData;
import legacy.bd.nexus.io.UCSCBedTrack;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.query.QueryResults;
import legacy.bd.ui.BrowserControl;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.TabbedTableViewer;
import legacy.bd.ui.table.DemoCellRenderer;
import legacy.bd.ui.table.HorizontalConcatTableModel;
import legacy.bd.ui.table.ImmutableTableModel;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.ui.table.ToolTipCellRenderer;
import legacy.bd.util.Pair;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.table.TableColumnExt;

public class GeneRegionTabs extends TabbedTableViewer {
    /**
     * Null when the dialog was opened without CGH results; getActions then leaves out the Query
     * action.
     */
    private CGHResults cghResults;
    /**
     * Value-column headers passed to addRegionTab; createWebLinkage matches clicks against the
     * same header text, so the two must stay identical.
     */
    private static final String GENE = "Gene";
    private static final String CNV = "CNV";
    private static final String PROBE = "Probe";
    /**
     * Tab index of the CNV table, or -1 until addCNVTab has run; the CNV Bars panel reads the
     * table at this index.
     */
    private int cnvTabNum = -1;

    public static void displayRegion(JFrame parent, ChromosomeRegion[] chrRegs) {
        displayRegion(parent, chrRegs, null);
    }

    public static void displayRegion(JFrame parent, ChromosomeRegion[] chrRegs, CGHResults cghResults) {
        displayRegion(parent, chrRegs, null, cghResults);
    }

    /**
     * A non-zero gene inclusion buffer is handed to the organism's own gene lookup together with
     * the regions. A zero buffer uses plain overlap through getValues. CNVs, miRNAs, probes,
     * external data and custom tracks always use the regions exactly as given.
     */
    private static void displayRegion(JFrame parent, ChromosomeRegion[] chrRegs, Map<String, Map<String, Double>> externalPQValues, CGHResults cghResults) {
        Organism organism = Project.currentProject().getOrganism();
        ValuedRegionList<String> genes = null;

        double upDown = ProgramSpecificBehaviors.current().getGeneInclusionBuffer();

        if (upDown == 0) {
            genes = getValues(organism.genes(), chrRegs);
        } else {
            genes = organism.getMethylAffectedGenes(chrRegs, upDown);
        }

        ValuedRegionList<String> cnvs = getValues(organism.cnvs(), chrRegs);
        ValuedRegionList<String> miRNAs = getValues(organism.miRNAs(), chrRegs);

        List<ProbeTypeValuedRegionPair> probeStuff = getProbeTypeStuff(chrRegs, organism);
        List<Pair<ExternalData, ValuedRegionList<String>>> externalEntries = getExternalRegions(chrRegs);
        List<Pair<String,ValuedRegionList<String>>> customTracks = getCustomTrackValues(organism, chrRegs);
        displayRegion(parent, chrRegs, genes, cnvs, miRNAs, probeStuff,
                      organism.getExternalAnnotationMap(), organism.getCnvAnnotMap(), externalEntries, externalPQValues, customTracks, cghResults, false);
    }

    public static void displayRegion(JFrame parent, ChromosomeRegion reg, Map<String, Map<String, Pair.Of<Double>>> externalPQValues) {
        displayRegion(parent, reg, externalPQValues, null);
    }

    /**
     * Each P/Q pair is reduced to a single number according to the multiple-test option, and the
     * region is wrapped in a one-element array for the shared path.
     */
    public static void displayRegion(JFrame parent, ChromosomeRegion reg, Map<String, Map<String, Pair.Of<Double>>> externalPQValues, CGHResults cghResults) {
        boolean useQ = OptionsData.getInstance().getExternalCorrectForMultipleTests();
        Map<String, Map<String, Double>> result = extract(externalPQValues, useQ);
        displayRegion(parent, new ChromosomeRegion[]{reg}, result, cghResults);

    }

    /**
     * Returns one region on the first entry's chromosome that spans from the lowest start to the
     * highest end of all entries. For example, entries 100–200 and 180–300 give 100–300.
     */
    private static ChromosomeRegion getRegionsRange(ValuedRegionList<String> regions) {
        double max = 0;
        double min = Integer.MAX_VALUE;
        for (int i = 0; i < regions.size(); i++) {
            ChromosomeRegion reg = regions.get(i).getRegion();
            if (reg.start() < min) min = reg.start();
            if (reg.end() > max) max = reg.end();
        }
        return new ChromosomeRegion(regions.get(0).getRegion().chromosome(), min, max);
    }

    /**
     * Expands the query to the full cluster of CNVs linked to chrReg through chains of overlap,
     * then opens the CNV view titled by chrReg and with dispRegion included in the regions.
     * Nothing is shown when no CNV overlaps chrReg.
     */
    public static void displayCNVs(Window parent, ChromosomeRegion chrReg, ChromosomeRegion dispRegion) {
        Organism organism = Project.currentProject().getOrganism();
        ValuedRegionList<String> initCnvs = getValues(organism.cnvs(), new ChromosomeRegion[]{chrReg});
        if (initCnvs == null || initCnvs.isEmpty()) {
            return;
        } else {
            ValuedRegionList<String> current = initCnvs;
            boolean done = false;

            // Each pass re-queries with the span of the current set. The loop stops when the count
            // stops changing. Example: query 150–160 hits A (100–200); span 100–200 also hits B
            // (180–300); span 100–300 adds C (250–400); span 100–400 finds the same three, so the
            // loop ends.
            do {
                ChromosomeRegion nextOverlapRegion = getRegionsRange(current);
                ValuedRegionList<String> next = getValues(organism.cnvs(), new ChromosomeRegion[]{nextOverlapRegion});
                if (next.size() == current.size()) {
                    done = true;
                } else {
                    current = next;
                }
            } while (!done);

            // Only the CNV list and CNV annotations are passed. The final true flag makes the
            // shared displayRegion set the title from the first region and add the CNV Bars tab.
            displayRegion(parent, new ChromosomeRegion[]{chrReg, dispRegion},
                    null, current, null, null, null, organism.getCnvAnnotMap(), null, null, null, null, true);
        }
    }

    /**
     * For each external data type and comparison, keeps the second value of the pair when
     * useQValues is set and the first value otherwise. For example, a pair (0.01, 0.05) becomes
     * 0.05 with Q-values on and 0.01 with them off.
     */
    private static Map<String, Map<String, Double>> extract(Map<String, Map<String, Pair.Of<Double>>> externalPQValues, boolean useQValues) {
        Map<String, Map<String, Double>> result = new HashMap<String, Map<String, Double>>();
        for (String s : externalPQValues.keySet()) {
            Map<String, Pair.Of<Double>> sub = externalPQValues.get(s);
            Map<String, Double> vals = new HashMap<String, Double>();
            for (String comp : sub.keySet()) {
                Pair.Of<Double> v = sub.get(comp);
                vals.put(comp, useQValues ? v.second : v.first);
            }
            result.put(s, vals);
        }
        return result;
    }

    /**
     * Adds one entry per external dataset in the project, even when nothing in that dataset
     * overlaps the regions. displayRegion later keeps only datasets with selected items.
     */
    private static List<Pair<ExternalData, ValuedRegionList<String>>> getExternalRegions(ChromosomeRegion[] chrRegs) {
        List<Pair<ExternalData, ValuedRegionList<String>>> result = new ArrayList<Pair<ExternalData, ValuedRegionList<String>>>();
        for (ExternalData ed : Project.currentProject().getExternalData()) {
            result.add(Pair.create(ed, getValues(ed.domain(), chrRegs)));
        }
        return result;
    }

    /**
     * Returns null when the probe mapping manager has no ordered probe regions. Otherwise it
     * returns one pair per probe type in the manager's order, and the region list in a pair may be
     * empty.
     */
    private static List<ProbeTypeValuedRegionPair> getProbeTypeStuff(ChromosomeRegion[] chrRegs, Organism organism) {
        List<ProbeTypeValuedGenomePair<String>> mapsToProbe = organism.probeMappingManager().getOrderedProbeRegions();
        if (mapsToProbe == null) return null;

        List<ProbeTypeValuedRegionPair> result = new ArrayList<ProbeTypeValuedRegionPair>();
        for (ProbeTypeValuedGenomePair<String> pair : mapsToProbe) {
            ValuedRegionList<String> probes = getValues(pair.getValuedGenome(), chrRegs);
            result.add(new ProbeTypeValuedRegionPair(pair.getProbeType(), probes));
        }
        return result;
    }

    /**
     * A null genome yields an empty list rather than null. The TreeSet merges entries that compare
     * equal, so a feature overlapping two query regions appears once, and results come back in the
     * set's sorted order.
     */
    private static ValuedRegionList<String> getValues(ValuedGenome<String> entries, ChromosomeRegion[] regions) {
        if (entries == null) return ValuedRegionLists.createEmpty();
        TreeSet<ValuedRegion<String>> valueSet = new TreeSet<ValuedRegion<String>>();
        for (int i = 0; i < regions.length; i++) {
            ValuedRegionList<String> es = entries.getOverlapping(regions[i]);
            for (ValuedRegion<String> vr : es)
                valueSet.add(vr);
        }
        return ValuedRegionLists.create(valueSet);
    }

    private static String createTitle(ChromosomeRegion[] chromosomeRegs) {
        StringBuilder title = new StringBuilder();
        // The array is sorted as a copy so the caller's region order, which displayCNVs relies on
        // through regions[0], is left untouched.
        ChromosomeRegion[] chrRegs = chromosomeRegs.clone();
        Arrays.sort(chrRegs);
        for (int i = 0; i < chrRegs.length; i++) {
            ChromosomeRegion chrReg = chrRegs[i];
            title.append(chrReg.toString());
            title.append(" (");
            // Each region's width is rounded to a whole number before formatting. Entries are
            // joined with "; ".
            title.append(ChromosomeRegion.format(Math.round(chrReg.width())));
            title.append(")");
            if (i < chrRegs.length - 1) {
                title.append("; ");
            }
        }
        return title.toString();
    }

    /**
     * The gene tab's Gene column becomes a link. A left click runs a search for the symbol, and a
     * right click shows a drill-down menu at the click point, using the organism's web bases.
     */
    private void addGenesTab(ValuedRegionList<String> geneRegs, ExplicitAnnotationMap<String> extAnnotModel) {
        int tNum = addAnnotRegionTab(geneRegs, "Genes", "Gene", extAnnotModel);
        createWebLinkage(tNum, GENE, new WebLinkAction() {
            private SymbolDrillDown dd;

            public void rightClick(JXTable table, int x, int y, Object value) {
                dd = new SymbolDrillDown(Project.currentProject().getOrganism().getWebBases(), value.toString());
                dd.showMenu(table, x, y);
            }

            public void leftClick(JXTable table, int x, int y, Object value) {
                dd = new SymbolDrillDown(Project.currentProject().getOrganism().getWebBases(), value.toString());
                dd.displaySearch();
            }
        });
    }

    /**
     * In demo mode only, columns 0, 2, 3 and 4 get the demo renderer. Callers run this on every
     * region tab, so each of those tables must have at least five columns.
     */
    private void checkAndSetDemoRenderer(JXTable table) {
        if (CapabilityManager.isDemo()) {
            DemoCellRenderer rnd = new DemoCellRenderer();
            for (int i : new int[]{0, 2, 3, 4}) {
                table.getColumn(i).setCellRenderer(rnd);
            }
        }
    }

    /**
     * Returns -1 when the point is outside the rows. When the model is a TableSorter, the view row
     * is mapped to the underlying model row so lookups in the unsorted model pick the clicked
     * record.
     */
    private int getRowIndex(JXTable table, int x, int y) {
        int rowIndex = table.rowAtPoint(new Point(x, y));
        if (rowIndex < 0 || rowIndex >= table.getRowCount()) {
            rowIndex = -1;
        } else {
            if (table.getModel() instanceof TableSorter) {
                rowIndex = ((TableSorter) table.getModel()).modelIndex(rowIndex);
            }
        }
        return rowIndex;
    }

    /**
     * A missing cell counts as 0. Any non-null cell must hold an Integer, or the cast throws.
     */
    private int getIntValue(TableModel model, int row, int col) {
        Object objVal = model.getValueAt(row, col);
        if (objVal == null) return 0;
        return (Integer) objVal;
    }

    /**
     * Builds the CNV tab from the region list joined on the right with its annotation columns. The
     * tab's Chromosome, Start and End columns are hidden. Reference and VariationID become
     * click-through links when present.
     */
    private void addCNVTab(ValuedRegionList<String> cnvRegs, ExplicitAnnotationMap<ChromosomeRegion> cnvAnnots) {
        final CnvAnnotTableModel cnvAnnotTableModel = new CnvAnnotTableModel(cnvAnnots, cnvRegs);
        final int gainInd = cnvAnnotTableModel.getColumnIndex(CnvAnnotTableModel.GAIN);
        final int lossInd = cnvAnnotTableModel.getColumnIndex(CnvAnnotTableModel.LOSS);
        final int totInd = cnvAnnotTableModel.getColumnIndex("TotalGainLossInv");

        // Consistency pass: writes to standard error any row where gain and loss are both
        // non-zero, or where gain plus loss differs from the total column. The pass only reports
        // and changes nothing.
        for (int i = 0; i < cnvAnnotTableModel.getRowCount(); i++) {
            int gain = getIntValue(cnvAnnotTableModel, i, gainInd);
            int loss = getIntValue(cnvAnnotTableModel, i, lossInd);
            int total = getIntValue(cnvAnnotTableModel, i, totInd);
            if (gain != 0 && loss != 0) {
                System.err.println("at " + i + " gain=" + gain + " loss=" + loss);
            }
            if ((gain + loss) != total) {
                System.err.println("at " + i + " sum=" + (gain + loss) + " total=" + total);
            }
        }

        // addCNVTab records the tab index in cnvTabNum. The shared displayRegion and the CNV Bars
        // panel need it after this method returns.
        cnvTabNum = addRegionTab(cnvRegs, "CNVs", CNV, cnvAnnotTableModel);
        JXTable table = tables.get(cnvTabNum);
        // Outside demo mode, every non-numeric column gets the tooltip renderer, so long text can
        // be read in full on hover.
        if (!CapabilityManager.isDemo()) {
            ToolTipCellRenderer cellRenderer = new ToolTipCellRenderer();
            for (int i = 0; i < table.getColumnCount(); i++) {
                if (!Number.class.isAssignableFrom(table.getColumnClass(i))) {
                    table.getColumn(i).setCellRenderer(cellRenderer);
                }
            }
        }

        // Each column is hidden only if the table actually has a column with that header.
        TableColumnExt chrCol = table.getColumnExt("Chromosome");
        if (chrCol != null) chrCol.setVisible(false);

        TableColumnExt startCol = table.getColumnExt("Start");
        if (startCol != null) startCol.setVisible(false);

        TableColumnExt endCol = table.getColumnExt("End");
        if (endCol != null) endCol.setVisible(false);


        // May be -1 if the annotations have no PubMedID column. The Reference link reads this
        // index on every click.
        final int pubmed_id_col_ind = cnvAnnotTableModel.getColumnIndex("PubMedID");

        if (cnvAnnotTableModel.getColumnIndex("Reference") != -1) {
            createWebLinkage(cnvTabNum, "Reference", new WebLinkAction() {
                public void rightClick(JXTable table, int x, int y, Object value) {
                }

                public void leftClick(JXTable table, int x, int y, Object value) {
                    // The clicked view row is converted to a model row before the ID is read from
                    // the annotation model.
                    int rowIndex = getRowIndex(table, x, y);
                    if (rowIndex == -1) {
                        return;
                    }

                    Integer pubMedId = (Integer) cnvAnnotTableModel.getValueAt(rowIndex, pubmed_id_col_ind);
                    if (pubMedId == null) {
                        // Cells with no PubMed ID show an error message instead of opening a
                        // browser.
                        SwingxUIClient.getInstance().displayErrorMessage("No PubMed Id was found in the cnv file.");
                        return;
                    }

                    // Opens a PubMed search for the row's ID in the system browser.
                    BrowserControl.displayURL("http://www.ncbi.nlm.nih.gov/sites/entrez?cmd=search&db=pubmed&term=" + pubMedId.toString());
                }
            });
        }


        // The VariationID link exists only when the organism's CNV link properties define a
        // VariationID URL prefix. The row's value from column 0 of the annotation model is
        // appended to that prefix.
        final Properties cnvLinks = Project.currentProject().getOrganism().getCNVLinks();
        final String url = cnvLinks == null ? null : cnvLinks.getProperty("VariationID");
        if (url != null) {

            createWebLinkage(cnvTabNum, "VariationID", new WebLinkAction() {
                public void rightClick(JXTable table, int x, int y, Object value) {
                }

                public void leftClick(JXTable table, int x, int y, Object value) {
                    int rowIndex = getRowIndex(table, x, y);
                    if (rowIndex == -1) {
                        return;
                    }
                    Object variationId = cnvAnnotTableModel.getValueAt(rowIndex, 0);
                    if (variationId == null || url == null) return;
                    BrowserControl.displayURL(url + variationId.toString());
                }
            });
        }

    }

    private static void displayRegion(Window parent, ChromosomeRegion[] regions,
                                      ValuedRegionList<String> geneRegs, ValuedRegionList<String> cnvRegs, ValuedRegionList<String> miRNARegs,
                                      List<ProbeTypeValuedRegionPair> probeValueRegionList,
                                      ExplicitAnnotationMap<String> extAnnotModel, ExplicitAnnotationMap<ChromosomeRegion> cnvAnnots,
                                      List<Pair<ExternalData, ValuedRegionList<String>>> externalEntries,
                                      Map<String, Map<String, Double>> externalPQValues, List<Pair<String,ValuedRegionList<String>>> customTracks,
                                      CGHResults results, boolean displayCNVs) {
        // The "nothing found" message checks only genes, CNVs, miRNAs and the probe list. Custom
        // tracks or external data alone do not open the dialog. A non-null probe list passes even
        // if every probe type found nothing, because only the list itself is tested.
        if ((geneRegs == null || geneRegs.isEmpty())
                && (cnvRegs == null || cnvRegs.isEmpty())
                && (miRNARegs == null || miRNARegs.isEmpty())
                && (probeValueRegionList == null || probeValueRegionList.isEmpty())) {
            SwingxUIClient.getInstance().displayMessage(parent, "No genes, CNVs or selected annotation data are present in this region.", "Nexus", -1);
            return;
        }

        GeneRegionTabs tabs = new GeneRegionTabs(createTitle(regions), results);


        // Tab order is fixed: genes, CNVs, miRNAs, one tab per probe type, custom tracks, then
        // external data.
        if (geneRegs != null && !geneRegs.isEmpty()) {
            tabs.addGenesTab(geneRegs, extAnnotModel);
        }

        if (cnvRegs != null && !cnvRegs.isEmpty()) {
            tabs.addCNVTab(cnvRegs, cnvAnnots);
        }

        if (miRNARegs != null && !miRNARegs.isEmpty()) {
            tabs.addRegionTab(miRNARegs, "miRNA", "miRNA");
        }

        // Probe tabs are added even when a probe type has no overlapping probes, giving an empty
        // table titled with that probe type.
        if (probeValueRegionList != null) {
            for (int i = 0; i < probeValueRegionList.size(); i++) {
                ValuedRegionList<String> probes = probeValueRegionList.get(i).getValuedRegionList();
                tabs.addRegionTab(probes, probeValueRegionList.get(i).getProbeType(), PROBE);
            }
        }
        if (customTracks != null && !customTracks.isEmpty()) {
            for (Pair<String,ValuedRegionList<String>> pair : customTracks) {
                tabs.addRegionTab(pair.second, pair.first, "Name");
            }
        }

        // Only external datasets with at least one selected item get a tab. Without a P/Q map, the
        // dataset's plain p-value model is used. With a map, the dataset's type picks its
        // per-comparison values, and Map.get gives null when the type has no entry.
        if (externalEntries != null) {
            for (Pair<ExternalData, ValuedRegionList<String>> ex : externalEntries) {
                ExternalData ed = ex.first;
                if (ed.selectedItems().getSize() > 0) {
                    if (externalPQValues == null) {
                        TableModel detm = ed.pvalueTableModel(ex.second);
                        tabs.addTable("" + ed.getType() + " P-Values", detm);
                    } else {
                        boolean useQ = OptionsData.getInstance().getExternalCorrectForMultipleTests();
                        Map<String, Double> pqvals = externalPQValues.get(ed.getType());
                        TableModel detm = ed.pvalueTableModel(ex.second, pqvals, useQ);
                        tabs.addTable("" + ed.getType() + (useQ ? " Q-Bounds" : " P-Values"), detm);
                    }
                }
            }
        }

        // The title is set before buildDialog, which presumably uses it for the dialog. It is
        // changed again afterwards so the tabs object keeps the bare first-region text.
        if (displayCNVs) {
            tabs.title = "CNV query: " + regions[0];
        }

        tabs.buildDialog(parent);

        if (displayCNVs) {
            tabs.title = regions[0].toString();
            // The CNV Bars panel is built from the CNV table, which exists because displayCNVs
            // returns early when there are no CNVs. Its table and title are appended to tables and
            // tabTitles so index-based lookups such as tableAt and tabTitleAt stay aligned with
            // the tabbed pane.
            CNVBarsPanel bars = new CNVBarsPanel(tabs.tables.get(tabs.cnvTabNum), regions);
            tabs.getTabbedPane().add("CNV Bars", bars);
            tabs.tables.add(bars.getTable());
            tabs.tabTitles.add("CNV Bars");
        }
        tabs.showDialog(true);
    }

    private GeneRegionTabs(String title, CGHResults cghResults) {
        super(title);
        this.cghResults = cghResults;
    }

    /**
     * Plain region tab: only the region table view, with the demo renderer applied when in demo
     * mode. Returns the tab index.
     */
    private int addRegionTab(ValuedRegionList<String> vRegs, String title, String valueHeader) {
        ValuedRegionTableView view = new ValuedRegionTableView(vRegs, valueHeader);
        int tableIndex = addTable(title, view);
        checkAndSetDemoRenderer(tables.get(tableIndex));
        return tableIndex;
    }

    /**
     * Joins the extra model to the right of the region columns and turns on horizontal scrolling,
     * since the combined table can be wide.
     */
    private int addRegionTab(ValuedRegionList<String> vRegs, String title, String valueHeader, ImmutableTableModel tm) {
        TableModel view = new ValuedRegionTableView(vRegs, valueHeader);
        view = new HorizontalConcatTableModel(view, tm);
        int result = addTable(title, view);
        JXTable table = tables.get(result);
        checkAndSetDemoRenderer(table);
        table.setHorizontalScrollEnabled(true);
        return result;
    }

    /**
     * Builds the gene tab from up to three models joined left to right: the region view, the
     * project's gene info for the listed values when available, and the explicit annotations when
     * there are any annotation names.
     */
    private int addAnnotRegionTab(ValuedRegionList<String> vRegs, String title, String valueHeader, ExplicitAnnotationMap<String> extAnnotModel) {
        TableModel view = new ValuedRegionTableView(vRegs, valueHeader);
        TableModel etm;
        int offset = 0;

        etm = Project.currentProject().externalDataManager().geneInfoTableModel(vRegs.extractValuesAsList());
        if (etm != null) {
            view = new HorizontalConcatTableModel(view, etm);
        }
        boolean hasAnnot = (extAnnotModel != null && extAnnotModel.getAnnotationNames().length > 0);
        if (hasAnnot) {
            etm = new ExtAnnotTableModel(extAnnotModel, vRegs);
            // offset is taken after any gene info columns have been added, so it is the first
            // annotation column. Example: 5 region columns plus 3 gene info columns gives offset
            // 8, so two annotation names go in columns 8 and 9.
            offset = view.getColumnCount();
            view = new HorizontalConcatTableModel(view, etm);
        }
        int result = addTable(title, view);

        JXTable table = tables.get(result);
        checkAndSetDemoRenderer(table);
        if (hasAnnot) {
            table.setHorizontalScrollEnabled(true);
            ToolTipCellRenderer cellRenderer = new ToolTipCellRenderer();
            // annotation columns follow the columns already in the view
            for (int i = 0; i < extAnnotModel.getAnnotationNames().length; i++) {
                TableColumnExt tc = table.getColumnExt(offset + i);
                tc.setPreferredWidth(130);
                tc.setCellRenderer(cellRenderer);
            }
        }
        return result;
    }

    /**
     * Colours the named column's text blue and sends clicks in it to the given action. The column
     * is found by header text on each click, so it still works after the user moves columns. The
     * right mouse button calls rightClick; any other button calls leftClick.
     */
    private void createWebLinkage(int tableNumber, final String colName, final WebLinkAction webLinkAction) {
        final JXTable table = tables.get(tableNumber);
        // The highlighter predicate takes the column's model index, while the click handler uses
        // view coordinates.
        int decCol = table.getColumn(colName).getModelIndex();
        ColorHighlighter chl = new ColorHighlighter(new HighlightPredicate.ColumnHighlightPredicate(decCol), null, Color.BLUE);
        table.addHighlighter(chl);
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                int col = table.columnAtPoint(evt.getPoint());
                TableColumn tCol = table.getColumnModel().getColumn(col);
                if (tCol.getHeaderValue().equals(colName)) {
                    int row = table.rowAtPoint(evt.getPoint());
                    // Clicks below the last row or outside the rows are ignored.
                    if (row < 0 || row >= table.getRowCount()) {
                        return;
                    }
                    Object value = table.getValueAt(row, col);
                    if (evt.getButton() == MouseEvent.BUTTON3) {
                        webLinkAction.rightClick(table, evt.getX(), evt.getY(), value);
                    } else {
                        webLinkAction.leftClick(table, evt.getX(), evt.getY(), value);
                    }
                }
            }
        });
    }

    /**
     * Selected track names with no track in the organism are skipped. Each remaining track is
     * rebuilt as a genome and searched against the regions, even when nothing overlaps.
     */
    private static List<Pair<String, ValuedRegionList<String>>> getCustomTrackValues(Organism organism, ChromosomeRegion[] chrRegs) {
        String[] selectedCustomTracks = OptionsData.getInstance().getSelectedCustomTracks();
        List<Pair<String,ValuedRegionList<String>>> result = new ArrayList<Pair<String, ValuedRegionList<String>>>();
        for (String trackName : selectedCustomTracks) {
            UCSCBedTrack track = organism.getCustomTrack(trackName);
            if (track != null) {
                result.add(Pair.create(trackName, getValues(new ValuedGenome<String>(track.createValuedRegionList()), chrRegs)));
            }
        }
        return result;
    }

    /**
     * Without CGH results, the inherited actions are returned unchanged. Otherwise a copy is
     * returned with the Query action appended at the end.
     */
    protected Action[] getActions() {
        if (cghResults == null) {
            return super.getActions();
        }
        Action[] as = super.getActions();
        Action[] result = new Action[as.length + 1];
        System.arraycopy(as, 0, result, 0, as.length);
        result[as.length] = createQueryAction();
        return result;
    }

    /**
     * The action runs a query using the current tab's title as the query key, the name of the
     * table model's first column, and the table itself. The dialog window is the owner.
     */
    private Action createQueryAction() {
        final Action result = new AbstractAction("Query") {
            public void actionPerformed(ActionEvent e) {
                int ind = currentTabIndex();
                String key = tabTitleAt(ind);
                JXTable t = tableAt(ind);
                QueryResults.showResults(key, t.getModel().getColumnName(0), t, cghResults, (Window) pane.getTopLevelAncestor());
            }
        };
        final Set<String> types = QueryResults.getQueryTypes().keySet();
        // Enabling is refreshed only when the selected tab changes. Until then the action keeps
        // its default enabled state.
        pane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                String name = tabTitleAt(currentTabIndex());
                result.setEnabled(types.contains(name));
            }
        });
        return result;
    }

    /**
     * Callback for clicks in a link column. It receives the table, the click position in table
     * coordinates and the clicked cell's value.
     */
    private static interface WebLinkAction {
        void rightClick(JXTable table, int x, int y, Object value);

        void leftClick(JXTable table, int x, int y, Object value);
    }
}

/*
 * Loads one external data set from a text file into comparisons keyed by name, and keeps the
 * user's selection of them in a list model that is also written to a side file. The genes of all
 * comparisons, placed by the current organism, form the domain, which is built once and is the
 * population for every enrichment test. computePQ tests each region's domain genes against each
 * selected comparison and then adjusts the p-values over the regions; both computeActivePValues
 * forms key its results by region. The comparison table reads the comparisons on each call, and
 * its checkbox column writes back through setSelected.
 */
package legacy.bd.nexus.externaldata;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.math.Probability;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.io.ColumnTextIO;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

/**
 * An external data set of the project, such as an expression study: comparisons that each mark
 * genes as differentially expressed. The comparisons the user selects are the active ones, used
 * for the p-values of regions: how strongly a region's genes are enriched in a comparison's
 * differential genes, by the hypergeometric test over the genes of the data set.
 */
public class ExternalData {
	/**
	 * Column headers of the data file; COMPARISON and PVALUE also title table columns.
	 */
	public static final String SYMBOL = "Symbol", COMPARISON = "Comparison", LOG_RATIO = "Log Ratio", PVALUE = "P-Value";

	private final String type;
	private final File file;
	/**
	 * Insertion order follows each comparison's first appearance in the file, which fixes the row
	 * order of the comparison table.
	 */
	private final Map<String, ExternalComparison> comparisons = new LinkedHashMap<String, ExternalComparison>();
	/**
	 * Holds ExternalComparison objects. Their selection order is the order written to the
	 * selection file and the order of the comparisons in every p-value result.
	 */
	private final DefaultListModel selected = new DefaultListModel();
	/**
	 * Built on first use and then kept, even if the current organism changes later.
	 */
	private ValuedGenome<String> domain;
	/**
	 * Created once, so every caller shares one model and its listeners.
	 */
	private AbstractTableModel tableModel;

	/**
	 * Reads the data set from a tab-delimited file with the columns Symbol, Comparison, Log Ratio
	 * and P-Value; the selected comparisons are read from the file beside it.
	 */
	ExternalData(File file) {
		this.file = file;
		String fn = file.getName();
		// Example: "study.txt" gives the type "study", and the selection is kept in
		// "study.selected" in the same folder.
		this.type = fn.endsWith(".txt") ? fn.substring(0, fn.length() - 4) : fn;
		Iterable<Map<String, String>> rows = ColumnTextIO.load(file);
		if (rows != null) {
			for (Map<String, String> row : rows) {
				String symbol = row.get(SYMBOL);
				String compName = row.get(COMPARISON);
				// Rows without a symbol or a comparison are skipped; an empty comparison name is
				// still accepted.
				if (symbol == null || symbol.length() == 0 || compName == null) {
					continue;
				}
				ExternalComparison comp = comparisons.get(compName);
				if (comp == null) {
					comp = new ExternalComparison(compName);
					comparisons.put(compName, comp);
				}
				// A blank or unreadable log ratio or p-value becomes NaN, which DifferentialData
				// treats as missing; a symbol seen twice in one comparison keeps its last row.
				comp.add(new DifferentialData(symbol, parse(row.get(LOG_RATIO)), parse(row.get(PVALUE))));
			}
		}
		File selFile = selectionFile();
		if (selFile.exists()) {
			try {
				for (String name : Files.readAllLines(selFile.toPath())) {
					// Names in the selection file that no longer match a comparison are dropped.
					if (comparisons.containsKey(name)) {
						selected.addElement(comparisons.get(name));
					}
				}
			} catch (IOException ioe) {
				// Read errors of the selection file are rethrown as the unchecked
				// CompletionException.
				throw new CompletionException(ioe);
			}
		}
	}

	private static double parse(String s) {
		if (s == null || s.trim().length() == 0) return Double.NaN;
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException nfe) {
			return Double.NaN;
		}
	}

	File file() {
		return file;
	}

	private File selectionFile() {
		return new File(file.getParentFile(), type + ".selected");
	}

	public String getType() {
		return type;
	}

	public List<String> comparisonNames() {
		return new ArrayList<String>(comparisons.keySet());
	}

	public ExternalComparison getByName(String name) {
		return comparisons.get(name);
	}

	/**
	 * The active comparisons, in the order they were selected; listeners hear of every change.
	 */
	public ListModel selectedItems() {
		return selected;
	}

	public List<String> selectedItemNames() {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < selected.getSize(); i++) {
			result.add(((ExternalComparison) selected.getElementAt(i)).getName());
		}
		return result;
	}

	public boolean isSelected(String name) {
		// An unknown name looks up null, which the list never holds, so it reads as not selected.
		return selected.contains(comparisons.get(name));
	}

	/**
	 * Selects or deselects the comparison and saves the selection with the data set.
	 */
	public void setSelected(String name, boolean sel) {
		ExternalComparison comp = comparisons.get(name);
		// An unknown name or an unchanged state returns early, so the file is not rewritten.
		if (comp == null || sel == selected.contains(comp)) {
			return;
		}
		if (sel) {
			selected.addElement(comp);
		} else {
			selected.removeElement(comp);
		}
		// The whole selection is rewritten, one name per line, in selection order.
		try (PrintWriter pw = new PrintWriter(new FileWriter(selectionFile()))) {
			for (String n : selectedItemNames()) {
				pw.println(n);
			}
		} catch (IOException ioe) {
			throw new CompletionException(ioe);
		}
	}

	/**
	 * The genes of the data set that the current organism can place, at their locations.
	 */
	public ValuedGenome<String> domain() {
		if (domain == null) {
			// Takes the union of the genes of all comparisons, selected or not, so the population
			// does not change with the selection.
			Set<String> symbols = new HashSet<String>();
			for (ExternalComparison c : comparisons.values()) {
				symbols.addAll(c.symbols());
			}
			Organism org = Organism.current();
			// Symbols that the organism's gene list does not find are left out of the domain and
			// so out of every enrichment test.
			domain = new ValuedGenome<String>(org, org.genes().find(symbols));
		}
		return domain;
	}

	/**
	 * One row per comparison, whose first column selects it.
	 */
	public TableModel getTableModel() {
		if (tableModel == null) {
			tableModel = new AbstractTableModel() {
				private final String[] cols = {"Use", COMPARISON, "Genes", "Up", "Down"};

				public int getRowCount() {
					return comparisons.size();
				}

				public int getColumnCount() {
					return cols.length;
				}

				public String getColumnName(int c) {
					return cols[c];
				}

				public Class<?> getColumnClass(int c) {
					return c == 0 ? Boolean.class : c == 1 ? String.class : Integer.class;
				}

				public boolean isCellEditable(int r, int c) {
					return c == 0;
				}

				public Object getValueAt(int r, int c) {
					// Row r is the r-th comparison in file order; the name list is rebuilt on each
					// call.
					ExternalComparison comp = comparisons.get(comparisonNames().get(r));
					switch (c) {
					case 0: return isSelected(comp.getName());
					case 1: return comp.getName();
					case 2: return comp.symbols().size();
					default:
						int cnt = 0;
						// Up and Down count only differential genes, split by the sign of their
						// log ratio.
						for (String s : comp.selectedSymbols()) {
							String reg = comp.getDifferentialData(s).getRegulation();
							if ((c == 3 && "Up".equals(reg)) || (c == 4 && "Down".equals(reg))) cnt++;
						}
						return cnt;
					}
				}

				public void setValueAt(Object v, int r, int c) {
					// Only the Use column is editable, so every edit changes the selection; any
					// value other than TRUE deselects.
					setSelected(comparisonNames().get(r), Boolean.TRUE.equals(v));
					fireTableCellUpdated(r, c);
				}
			};
		}
		return tableModel;
	}

	/**
	 * For each region, each active comparison's enrichment p-value and its Benjamini-Hochberg
	 * bound over the regions.
	 */
	public Map<ChromosomeRegion, Map<String, Pair.Of<Double>>> computeActivePValues(ChromosomeRegion[] regions) {
		List<Map<String, Pair.Of<Double>>> values = computePQ(Arrays.asList(regions));
		Map<ChromosomeRegion, Map<String, Pair.Of<Double>>> result = new LinkedHashMap<ChromosomeRegion, Map<String, Pair.Of<Double>>>();
		for (int i = 0; i < regions.length; i++) {
			// Values come back in the same order as the regions, so index i pairs them.
			result.put(regions[i], values.get(i));
		}
		return result;
	}

	public <T> Map<ValuedRegion<T>, Map<String, Pair.Of<Double>>> computeActivePValues(ValuedRegionList<T> regions) {
		List<ChromosomeRegion> regs = new ArrayList<ChromosomeRegion>(regions.size());
		for (ValuedRegion<T> vr : regions) {
			regs.add(vr.getRegion());
		}
		List<Map<String, Pair.Of<Double>>> values = computePQ(regs);
		Map<ValuedRegion<T>, Map<String, Pair.Of<Double>>> result = new LinkedHashMap<ValuedRegion<T>, Map<String, Pair.Of<Double>>>();
		for (int i = 0; i < regions.size(); i++) {
			result.put(regions.get(i), values.get(i));
		}
		return result;
	}

	private List<Map<String, Pair.Of<Double>>> computePQ(List<ChromosomeRegion> regions) {
		List<Map<String, Pair.Of<Double>>> result = new ArrayList<Map<String, Pair.Of<Double>>>(regions.size());
		for (int i = 0; i < regions.size(); i++) {
			result.add(new LinkedHashMap<String, Pair.Of<Double>>());
		}
		// A region's genes are the domain genes overlapping it, taken as a set so that a gene
		// placed twice counts once.
		ValuedGenome<String> dom = domain();
		List<Set<String>> regionGenes = new ArrayList<Set<String>>(regions.size());
		for (ChromosomeRegion r : regions) {
			regionGenes.add(new HashSet<String>(dom.getOverlapping(r).extractValues()));
		}
		Set<String> all = dom.getValues();
		for (String name : selectedItemNames()) {
			ExternalComparison comp = comparisons.get(name);
			// The number of differential genes in the whole domain, computed once per comparison
			// and shared by all regions.
			int marked = markedCount(comp, all);
			double[] p = new double[regions.size()];
			for (int i = 0; i < p.length; i++) {
				p[i] = enrichmentPValue(comp, regionGenes.get(i), all, marked);
			}
			// The adjustment runs per comparison over all the regions passed in, so adding or
			// removing regions changes the q-values.
			double[] q = benjaminiHochberg(p);
			for (int i = 0; i < p.length; i++) {
				result.get(i).put(name, new Pair.Of<Double>(p[i], q[i]));
			}
		}
		return result;
	}

	/**
	 * The chance of at least as many differential genes among the given genes as observed, when
	 * that many genes are drawn from the data set's genes.
	 */
	private static double enrichmentPValue(ExternalComparison comp, Set<String> genes, Set<String> all, int marked) {
		int bigN = all.size();
		// bigN is the domain size, n the given genes that lie inside the domain, and k the
		// differential genes among them.
		int n = 0, k = 0;
		for (String g : genes) {
			if (all.contains(g)) {
				n++;
				if (comp.isDifferential(g)) k++;
			}
		}
		// Sums the upper tail from j = k up to min(n, marked). With no genes inside the domain, n
		// and k are 0 and the sum is the single term j = 0.
		double p = 0;
		for (int j = k; j <= Math.min(n, marked); j++) {
			p += Probability.hypergeometricPdf(bigN, n, marked, j);
		}
		// Capped at 1 so that rounding in the sum cannot give more than 1.
		return Math.min(1.0, p);
	}

	private static int markedCount(ExternalComparison comp, Set<String> all) {
		int marked = 0;
		// Only differential genes that lie in the domain count, matching how k is counted for a
		// region.
		for (String s : comp.selectedSymbols()) {
			if (all.contains(s)) marked++;
		}
		return marked;
	}

	private static double[] benjaminiHochberg(double[] p) {
		int m = p.length;
		Integer[] order = new Integer[m];
		for (int i = 0; i < m; i++) order[i] = i;
		Arrays.sort(order, (a, b) -> Double.compare(p[a], p[b]));
		double[] q = new double[m];
		double min = 1.0;
		// Walks from the largest p down, keeping a running minimum of p * m / rank so that q never
		// falls as p rises; starting at 1 keeps q at most 1. Example: p = {0.01, 0.04, 0.03} gives
		// 0.04, then min(0.04, 0.045) = 0.04, then 0.03, so q = {0.03, 0.04, 0.04}.
		for (int r = m - 1; r >= 0; r--) {
			int i = order[r];
			min = Math.min(min, p[i] * m / (r + 1));
			q[i] = min;
		}
		return q;
	}

	/**
	 * The active comparisons with the enrichment p-value of the given genes.
	 */
	public TableModel pvalueTableModel(ValuedRegionList<String> genes) {
		Set<String> geneSet = new HashSet<String>(genes.extractValues());
		Set<String> all = domain().getValues();
		Map<String, Double> values = new LinkedHashMap<String, Double>();
		for (String name : selectedItemNames()) {
			ExternalComparison comp = comparisons.get(name);
			// The whole gene list is tested as one set, so no adjustment is applied and the table
			// shows plain p-values.
			values.put(name, enrichmentPValue(comp, geneSet, all, markedCount(comp, all)));
		}
		return pvalueTableModel(genes, values, false);
	}

	/**
	 * The active comparisons with the given p-values, or q-bounds, by comparison name.
	 */
	public TableModel pvalueTableModel(ValuedRegionList<String> genes, final Map<String, Double> pqvals, final boolean useQ) {
		final Set<String> geneSet = new HashSet<String>(genes.extractValues());
		// The selection is taken now, so later selection changes do not alter the rows of this
		// model.
		final List<String> names = selectedItemNames();
		return new AbstractTableModel() {
			public int getRowCount() {
				return names.size();
			}

			public int getColumnCount() {
				return 4;
			}

			public String getColumnName(int c) {
				switch (c) {
				case 0: return COMPARISON;
				case 1: return "Genes";
				case 2: return "Differential Genes";
				default: return useQ ? "Q-Bound" : PVALUE;
				}
			}

			public Class<?> getColumnClass(int c) {
				return c == 0 ? String.class : c == 3 ? Double.class : Integer.class;
			}

			public Object getValueAt(int r, int c) {
				ExternalComparison comp = comparisons.get(names.get(r));
				switch (c) {
				case 0: return comp.getName();
				case 1:
					// The Genes column counts the given genes that the comparison measured;
					// Differential Genes counts those it marks as differential.
					Set<String> measured = new HashSet<String>(geneSet);
					measured.retainAll(comp.symbols());
					return measured.size();
				case 2:
					Set<String> diff = new HashSet<String>(geneSet);
					diff.retainAll(comp.selectedSymbols());
					return diff.size();
				// Null when no values were passed or when the map has no value for this
				// comparison.
				default: return pqvals == null ? null : pqvals.get(comp.getName());
				}
			}
		};
	}

	public String toString() {
		return type;
	}
}

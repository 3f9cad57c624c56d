/*
 * Shows enrichment results passed as parallel lists and arrays indexed by result row, one table
 * per kind; each GSEATableModel holds only its kind's indexes and reads the shared arrays through
 * them. A click on a term cell maps the view row through the sorter to the model row. showTerm
 * then picks the probes whose symbol lies in that term's set, limited to probesOfInterest when
 * given, and the samples of the two comparison sides, and opens a samples heat map of that
 * submatrix in its own dialog.
 */
package legacy.bd.nexpr.ui.results;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.table.AbstractTableModel;

import legacy.bd.math.datamatrix.DataMatrix;
import legacy.bd.math.datamatrix.DataSubMatrix;
import legacy.bd.nexcommon.annotations.AnnotationMap;
import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.TabbedTableViewer;
import legacy.bd.ui.table.TableSorter;

import org.jdesktop.swingx.JXTable;

/**
 * Gene set enrichment scores of one comparison, one tab per ontology or user set collection.
 * Clicking a term shows a heat map of its probes among the probes of interest, over the samples
 * of the two sides.
 */
public class SingleComparisonGSEAFrame extends TabbedTableViewer {
	private static final String TERM = "Term";

	private Comparison comparison;
	/**
	 * Null means every row of the sample results is a candidate.
	 */
	private int[] probesOfInterest;

	public SingleComparisonGSEAFrame(String title, List<String> kinds, List<String> terms, double[] values,
			double[] pvalues, double[] qvalues, List<Set<String>> geneSets, Comparison comp) {
		super(title);
		comparison = comp;
		// Rows are grouped by kind, keeping the order in which kinds first appear.
		Map<String, List<Integer>> byKind = new LinkedHashMap<String, List<Integer>>();
		// Example: kinds [GO, KEGG, GO] give GO -> [0, 2] and KEGG -> [1].
		for (int i = 0; i < kinds.size(); i++) {
			List<Integer> rows = byKind.get(kinds.get(i));
			if (rows == null) {
				rows = new ArrayList<Integer>();
				byKind.put(kinds.get(i), rows);
			}
			rows.add(i);
		}
		for (Map.Entry<String, List<Integer>> e : byKind.entrySet()) {
			final GSEATableModel model = new GSEATableModel(e.getValue(), terms, values, pvalues, qvalues, geneSets);
			int index = addTable(e.getKey(), model, "P-Value");
			// tables holds the viewer's tables; index is where this one was added.
			final JXTable table = tables.get(index);
			final String kind = e.getKey();
			table.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					int row = table.rowAtPoint(evt.getPoint());
					int col = table.columnAtPoint(evt.getPoint());
					// A click outside any row or column gives -1 and is ignored, as is one on any
					// column but model column 0, the term.
					if (row < 0 || col < 0 || table.getColumnModel().getColumn(col).getModelIndex() != 0) return;
					// The table's model is a TableSorter, so the view row is mapped back to the
					// unsorted GSEATableModel row.
					int modelRow = ((TableSorter) table.getModel()).modelIndex(row);
					showTerm(kind, model.term(modelRow), model.symbols(modelRow));
				}
			});
		}
	}

	/**
	 * Row indexes, into the project's sample results, of the probes the enrichment was run on.
	 */
	public void setProbesOfInterest(int[] probes) {
		probesOfInterest = probes;
	}

	private void showTerm(String kind, String term, Set<String> symbols) {
		NexprProject project = NexprProject.currentProject();
		// The results matrix is built anew on every click.
		DataMatrix<String, Sample> data = project.getSampleDataModel().createSampleResultsData();
		AnnotationMap annotations = project.annotations();
		// Symbols come from the miRNA annotation for miRNA projects and from Gene Symbol
		// otherwise.
		String symbolKind = "miRNA".equals(project.getProjectType()) ? "miRNA" : "Gene Symbol";

		List<Integer> rows = new ArrayList<Integer>();
		int[] candidates = probesOfInterest;
		// Without probes of interest, every row index from 0 to rows - 1 is tried.
		if (candidates == null) {
			candidates = new int[data.rows()];
			for (int i = 0; i < candidates.length; i++) candidates[i] = i;
		}
		for (int r : candidates) {
			String probe = data.rowHeaders().get(r);
			String symbol = annotations.getValue(probe, symbolKind);
			// A probe without a symbol stands for itself, as in the enrichment.
			if (symbol == null || symbol.length() == 0) symbol = probe;
			// E.g. a probe P1 with an empty symbol is kept when the set contains P1.
			if (symbols.contains(symbol)) rows.add(r);
		}
		// Left side samples first, then right side ones.
		List<Integer> cols = new ArrayList<Integer>();
		// Samples of any other side value are left out; within a side, matrix order holds.
		for (int side : new int[] { 1, -1 }) {
			for (int c = 0; c < data.cols(); c++) {
				if (comparison.getSampleSide(data.colHeaders().get(c)) == side) cols.add(c);
			}
		}
		int[] rowArr = new int[rows.size()];
		for (int i = 0; i < rowArr.length; i++) rowArr[i] = rows.get(i);
		int[] colArr = new int[cols.size()];
		for (int i = 0; i < colArr.length; i++) colArr[i] = cols.get(i);

		// With no owner frame the dialog is made unowned.
		JDialog dlg = frame != null ? new JDialog(frame) : new JDialog();
		dlg.setTitle(kind + ": " + term);
		// The heat map sees only the submatrix, so its colors and clusterings come from these
		// probes and samples alone.
		dlg.getContentPane().add(new SamplesHeatMap(new DataSubMatrix<String, Sample>(data, rowArr, colArr)));
		dlg.setSize(DialogUtil.getHeightRelativeScreenSize(0.6, 0.6));
		dlg.setLocation(DialogUtil.getCenteredDialogLocation(dlg));
		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dlg.setVisible(true);
	}

	/**
	 * Term, set size, enrichment score, p-value and q-value of the rows of one kind.
	 */
	private static class GSEATableModel extends AbstractTableModel {
		/**
		 * Column 0 must stay the term, since the click handler tests model index 0.
		 */
		private static final String[] COLUMNS = { TERM, "Size", "Score", "P-Value", "Q-Value" };
		private List<Integer> rows;
		private List<String> terms;
		private double[] values, pvalues, qvalues;
		private List<Set<String>> geneSets;

		GSEATableModel(List<Integer> rs, List<String> ts, double[] vs, double[] ps, double[] qs, List<Set<String>> gss) {
			rows = rs;
			terms = ts;
			values = vs;
			pvalues = ps;
			qvalues = qs;
			geneSets = gss;
		}

		String term(int row) {
			// row is a row of this kind's table; rows maps it to the index into the shared lists.
			return terms.get(rows.get(row));
		}

		Set<String> symbols(int row) {
			return geneSets.get(rows.get(row));
		}

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return COLUMNS.length;
		}

		public String getColumnName(int col) {
			return COLUMNS[col];
		}

		public Class getColumnClass(int col) {
			return col == 0 ? String.class : col == 1 ? Integer.class : Double.class;
		}

		public Object getValueAt(int row, int col) {
			int i = rows.get(row);
			switch (col) {
			case 0:
				return terms.get(i);
			case 1:
				// Size is the number of symbols in the set, not the number of matching probes.
				return geneSets.get(i).size();
			case 2:
				return values[i];
			case 3:
				return pvalues[i];
			default:
				return qvalues[i];
			}
		}
	}
}

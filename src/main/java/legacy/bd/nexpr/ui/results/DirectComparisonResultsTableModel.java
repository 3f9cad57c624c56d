package legacy.bd.nexpr.ui.results;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import legacy.bd.nexpr.data.ComparisonParameters;
import legacy.bd.nexpr.data.ComparisonResultSet;
import legacy.bd.ui.table.groupable.DirectComparator;
import legacy.bd.ui.table.groupable.MultifieldValue;
import legacy.bd.util.IntList;

/**
 * The probes of a comparison result set as a table: column 0 is the selection flag, column 1 the
 * probe, column 2 the regulation of every comparison at a glance, then one column per comparison
 * (regulation, log ratio and p- or q-value), then the probe annotations. Without a given probe set
 * the rows are the probes regulated in some comparison, or all probes when asked for.
 */
public class DirectComparisonResultsTableModel extends AbstractTableModel implements DirectComparator {
	/**
	 * This is the index of the first comparison column. Columns 0 to 2 are the selection, the
	 * probe and the regulation summary.
	 */
	private static final int FIRST_COMP = 3;

	private ComparisonResultSet compRes;
	private Set<String> displayProbeSet;
	private double valThreshold;
	private double pvalThreshold;
	private boolean showAll;
	private boolean exportMode;
	private boolean selectionChanged;
	/** Probe index of every row. */
	private int[] rowProbes;
	private boolean[] selected;
	private AnnotationsTableModel annotations;
	private MultifieldValue.GroupUIState indicatorUIState;
	/** Values reused while rendering, one per comparison column; not used in export mode. */
	private ComparisonValue[] shownValues;

	public DirectComparisonResultsTableModel(ComparisonResultSet res, Set<String> probeSet, ComparisonParameters params) {
		compRes = res;
		displayProbeSet = probeSet;
		valThreshold = params.valueThreshold();
		pvalThreshold = params.pvalueThreshold();
		annotations = new AnnotationsTableModel(res.probes());
		indicatorUIState = ColoredProbesetIndicator.createUIState(res.compCount());
		shownValues = new ComparisonValue[res.compCount()];
		for (int i = 0; i < shownValues.length; i++) {
			shownValues[i] = new ComparisonValue();
		}
		buildRows();
	}

	private void buildRows() {
		List<String> probes = compRes.probes();
		IntList rows = new IntList();
		for (int p = 0; p < probes.size(); p++) {
			// A given probe set overrides both showAll and the regulation test. With a set,
			// exactly the probes named in it appear, whether regulated or not.
			if (displayProbeSet != null ? displayProbeSet.contains(probes.get(p)) : showAll || isRegulated(p)) {
				rows.add(p);
			}
		}
		rowProbes = rows.toIntArray();
		// Every rebuild selects all rows again, so new thresholds or a new showAll value discard
		// the current selection.
		selected = new boolean[rowProbes.length];
		Arrays.fill(selected, true);
	}

	private boolean isRegulated(int probe) {
		for (int c = 0; c < compRes.compCount(); c++) {
			// Any nonzero regulation in any comparison counts. With no comparisons, no probe is
			// regulated.
			if (regulation(c, probe) != 0) return true;
		}
		return false;
	}

	private byte regulation(int comp, int probe) {
		return compRes.getRegulation(comp, probe, valThreshold, pvalThreshold);
	}

	/**
	 * Events are sent on the event thread, as the callers change the model from workers.
	 */
	private void fireChanged() {
		if (SwingUtilities.isEventDispatchThread()) {
			fireTableDataChanged();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireTableDataChanged();
				}
			});
		}
	}

	public MultifieldValue.GroupUIState getIndicatorUIState() {
		return indicatorUIState;
	}

	public int getComparisonCount() {
		return compRes.compCount();
	}

	/**
	 * Probe indexes of the rows, in row order.
	 */
	public int[] displayedProbes() {
		// A copy is returned, so callers cannot alter the row-to-probe mapping.
		return rowProbes.clone();
	}

	public int[] getSelectedProbeIndexes(List<Integer> modelRows) {
		int[] result = new int[modelRows.size()];
		for (int i = 0; i < result.length; i++) {
			// The indexes are model rows; a sorted view has to convert its rows before calling.
			result[i] = rowProbes[modelRows.get(i)];
		}
		return result;
	}

	public void setSelectionChanged(boolean val) {
		selectionChanged = val;
	}

	public boolean getSelectionChanged() {
		return selectionChanged;
	}

	/**
	 * Selects exactly the given rows.
	 */
	public void setSelected(int[] rows) {
		Arrays.fill(selected, false);
		for (int r : rows) {
			// A row outside the table throws only after the earlier rows have already been set,
			// and then no event is fired.
			selected[r] = true;
		}
		selectionChanged = true;
		fireChanged();
	}

	/**
	 * Selects exactly the rows of the given probes.
	 */
	public void setSelected(Set<String> probes) {
		List<String> all = compRes.probes();
		for (int r = 0; r < rowProbes.length; r++) {
			selected[r] = probes.contains(all.get(rowProbes[r]));
		}
		selectionChanged = true;
		fireChanged();
	}

	/**
	 * Selects every row.
	 */
	public void resetSelected() {
		Arrays.fill(selected, true);
		selectionChanged = true;
		fireChanged();
	}

	/**
	 * While exporting, values are made anew for every cell, as the export reads the table outside
	 * the event thread.
	 */
	public void setExportMode(boolean export) {
		exportMode = export;
	}

	/**
	 * Returns true when the rows changed.
	 */
	public boolean setShowAll(boolean all) {
		// With a probe set, the rows do not depend on showAll, so the flag is only stored.
		if (all == showAll || displayProbeSet != null) {
			showAll = all;
			return false;
		}
		showAll = all;
		buildRows();
		fireChanged();
		return true;
	}

	/**
	 * Applies new thresholds and computation settings; returns true when anything changed.
	 */
	public boolean updateComparisonParams(ComparisonParameters params) {
		// The result set is updated first, so its own changes count even when the thresholds stay
		// the same.
		boolean changed = compRes.update(params);
		// The comparison is exact: any different threshold value rebuilds the rows.
		if (params.valueThreshold() != valThreshold || params.pvalueThreshold() != pvalThreshold) {
			valThreshold = params.valueThreshold();
			pvalThreshold = params.pvalueThreshold();
			changed = true;
		}
		if (changed) {
			buildRows();
			fireChanged();
		}
		return changed;
	}

	public int getRowCount() {
		return rowProbes.length;
	}

	public int getColumnCount() {
		return FIRST_COMP + compRes.compCount() + annotations.getColumnCount();
	}

	public String getColumnName(int col) {
		if (col == 0) return "";
		if (col == 1) return "Probe";
		if (col == 2) return "Regulation";
		if (col < FIRST_COMP + compRes.compCount()) return compRes.comparisons().get(col - FIRST_COMP).getName();
		return annotations.getColumnName(col - FIRST_COMP - compRes.compCount());
	}

	public Class getColumnClass(int col) {
		if (col == 0) return Boolean.class;
		if (col == 1) return String.class;
		if (col == 2) return ColoredProbesetIndicator.class;
		if (col < FIRST_COMP + compRes.compCount()) return ComparisonValue.class;
		return String.class;
	}

	public boolean isCellEditable(int row, int col) {
		return col == 0;
	}

	public void setValueAt(Object value, int row, int col) {
		if (col != 0) throw new IllegalArgumentException("col=" + col);
		selected[row] = ((Boolean) value).booleanValue();
		selectionChanged = true;
		// The event is fired directly rather than through fireChanged; Swing table editing calls
		// setValueAt on the event thread.
		fireTableCellUpdated(row, col);
	}

	public Object getValueAt(int row, int col) {
		int probe = rowProbes[row];
		if (col == 0) return selected[row];
		if (col == 1) return compRes.probes().get(probe);
		if (col == 2) {
			// A fresh array and indicator are made per call. The shared indicatorUIState keeps one
			// display state for the whole column.
			byte[] regs = new byte[compRes.compCount()];
			for (int c = 0; c < regs.length; c++) {
				regs[c] = regulation(c, probe);
			}
			return new ColoredProbesetIndicator(regs) {
				public GroupUIState getPreferredUIState() {
					return indicatorUIState;
				}
			};
		}
		int comp = col - FIRST_COMP;
		if (comp < compRes.compCount()) {
			// Outside export mode, one object per column is refilled for every cell. A returned
			// value only holds until the next getValueAt on that column.
			ComparisonValue cv = exportMode ? new ComparisonValue() : shownValues[comp];
			cv.logRat = (float) compRes.getValue(comp, probe);
			cv.pVal = (float) compRes.getCorrectedValue(comp, probe);
			cv.setRegulation(regulation(comp, probe));
			return cv;
		}
		return annotations.getValueAt(probe, comp - compRes.compCount());
	}

	/**
	 * Compares two rows on a column, or on one field of a multi-field column, without making the
	 * cell values.
	 */
	public int compare(int column, int field, int row1, int row2) {
		int p1 = rowProbes[row1];
		int p2 = rowProbes[row2];
		if (column == 0) return Boolean.compare(selected[row1], selected[row2]);
		if (column == 1) return compRes.probes().get(p1).compareTo(compRes.probes().get(p2));
		if (column == 2) {
			// A non-negative field picks one comparison. Otherwise the regulation differences are
			// summed over all comparisons; for example, (1,0) against (0,-1) gives a total of 2
			// and a result of 1.
			if (field >= 0) return regulation(field, p1) - regulation(field, p2);
			int total = 0;
			for (int c = 0; c < compRes.compCount(); c++) {
				total += regulation(c, p1) - regulation(c, p2);
			}
			return Integer.signum(total);
		}
		int comp = column - FIRST_COMP;
		if (comp < compRes.compCount()) {
			// The fields of a comparison column are 0 for regulation, 2 for the corrected value,
			// and any other for the log ratio.
			switch (field) {
			case 0:
				return regulation(comp, p1) - regulation(comp, p2);
			case 2:
				return Double.compare(compRes.getCorrectedValue(comp, p1), compRes.getCorrectedValue(comp, p2));
			default:
				return Double.compare(compRes.getValue(comp, p1), compRes.getValue(comp, p2));
			}
		}
		Object o1 = annotations.getValueAt(p1, comp - compRes.compCount());
		Object o2 = annotations.getValueAt(p2, comp - compRes.compCount());
		// Null annotations sort as empty strings, and case is ignored.
		String s1 = o1 == null ? "" : o1.toString();
		String s2 = o2 == null ? "" : o2.toString();
		return s1.compareToIgnoreCase(s2);
	}
}

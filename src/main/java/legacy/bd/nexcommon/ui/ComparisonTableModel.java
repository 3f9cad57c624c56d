/*
 * Shows each comparison's name in one string column, backed by the very list passed in, so changes
 * through this model alter the caller's list and refresh the table.
 */
package legacy.bd.nexcommon.ui;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import legacy.bd.nexcommon.data.Comparison;

/**
 * One-column table of the comparisons in a list; adding and removing change that list itself, so
 * a project's own list stays current.
 */
public class ComparisonTableModel extends AbstractTableModel implements ComparisonRowTableModel {

	private List<Comparison> comparisons;

	public ComparisonTableModel(List<Comparison> comps) {
		comparisons = comps;
	}

	public void addComparisons(List<Comparison> comps) {
		comparisons.addAll(comps);
		// Tells listening tables that every row may have changed, since appended rows change the
		// row count.
		fireTableDataChanged();
	}

	public void removeAll(List<Comparison> comps) {
		// List.removeAll drops every element equal to one in comps, so repeated entries all go.
		comparisons.removeAll(comps);
		fireTableDataChanged();
	}

	public Comparison getComparisonAt(int row) {
		return comparisons.get(row);
	}

	@Override
	public int getRowCount() {
		return comparisons.size();
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public String getColumnName(int colIndex) {
		return COMPARISON_HEADER;
	}

	@Override
	public Class<?> getColumnClass(int colIndex) {
		return String.class;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return getComparisonAt(rowIndex).getName();
	}
}

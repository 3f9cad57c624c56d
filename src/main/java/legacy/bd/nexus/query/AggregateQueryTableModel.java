/*
 * Shows a two-key map of fractions as a Swing table, with a leading "Term" column followed by one
 * percent column per column key. The row and column key orders are fixed into lists when the model
 * is built, and each cell is looked up in the map and rounded.
 */
package legacy.bd.nexus.query;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import legacy.bd.util.Map2D;

public class AggregateQueryTableModel<T> extends AbstractTableModel {
	
	private Map2D<T, String, Double> entries;
	List<T> rowEntries;
	List<String> colEntries;
	
	@SuppressWarnings("unchecked")
	AggregateQueryTableModel(Map2D<T, String, Double> entries) {
		this.entries = entries;
		rowEntries = new ArrayList<T>(entries.rowKeys());
		colEntries = new ArrayList<String>(entries.colKeys());
	}
	
	public String getColumnName(int columnIndex) {
		if (columnIndex == 0) {
			return "Term";
		}
		else {
			return colEntries.get(columnIndex - 1) + " %";
		}
	}
	
	public int getRowCount() {
		return rowEntries.size();
	}

	public int getColumnCount() {
		return 1 + colEntries.size();
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		if (columnIndex == 0) {
			return rowEntries.get(rowIndex).toString();
		}
		else{
			return format(entries.get(rowEntries.get(rowIndex), colEntries.get(columnIndex - 1)));
		}
	}

	// Formating double d before presenting it
	private double format(double d) {
		// Converts a fraction to a percent with two decimals: 0.12345 becomes 1234.5, which rounds
		// to 1235 and then gives 12.35.
		return Math.round(d * 10000) / 100.0;
	}
}

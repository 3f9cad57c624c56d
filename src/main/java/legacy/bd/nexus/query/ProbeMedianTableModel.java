/*
 * Presents parallel arrays as a Swing table with one row per sample name and a leading "Sample"
 * column. Every other cell comes from values[row][column - 1]. The arrays are kept as passed in,
 * not copied.
 */
package legacy.bd.nexus.query;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public class ProbeMedianTableModel extends AbstractTableModel {

	private Double[][] values;
	private String[] sampleNames;
	private String[] columnNames;

	public ProbeMedianTableModel(String[] sampleNames, String[] columnNames, Double[][] values) {
		this.sampleNames = sampleNames;
		this.columnNames = columnNames;
		this.values = values;
	}

	public int getRowCount() {
		return sampleNames.length;
	}

	public int getColumnCount() {
		return columnNames.length + 1;
	}

	public String getColumnName(int columnIndex) {
		if (columnIndex == 0) {
			return "Sample";
		}
		else{
			return columnNames[columnIndex - 1];
		}
	}

	/**
	 * Reporting Double for the value columns lets a JTable use its numeric renderer and sorting
	 * for them.
	 */
	public Class<?> getColumnClass(int columnIndex) {
		if (columnIndex == 0) return String.class;
		else return Double.class;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		if (columnIndex == 0) {
			return sampleNames[rowIndex];
		}
		else {
			return values[rowIndex][columnIndex - 1];
		}
	}
}

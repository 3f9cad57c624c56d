/*
 * Shows the comparisons of an ExpComparisonManager as a two-column Swing table: a selection
 * checkbox and an editable name. Every row lookup reads manager.comparisons() afresh, so the table
 * holds no copy of its own. Renames go to the current project's comparison manager, not the stored
 * one.
 */
package legacy.bd.nexpr.model;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexcommon.ui.ComparisonRowTableModel;
import legacy.bd.nexpr.ExpComparisonManager;
import legacy.bd.nexpr.NexprProject;

public class ExpComparisonTableModel extends AbstractTableModel implements ComparisonRowTableModel {

	ExpComparisonManager manager;
	
	public ExpComparisonTableModel(ExpComparisonManager cmanager) {
		this.manager = cmanager;
	}
	
	@Override
	public Class<?> getColumnClass(int colIndex) {
		switch(colIndex) {
			case 0:
				return Boolean.class;
			default:
				return String.class;
		}
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return col == 0 || col == 1; 
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		switch(columnIndex) {
			case 0:
				return getComparisonAt(rowIndex).isSelected();
			case 1:
				return getComparisonAt(rowIndex).getName();
		}
		return null;
	}
	
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		if(columnIndex == 0) { // Selected
			// parseBoolean gives true only for "true" in any case; any other text deselects.
			getComparisonAt(rowIndex).setSelected(Boolean.parseBoolean(value.toString()));
		}
		else if(columnIndex == 1) {
			// Blank names and names equal to the current one after trimming are ignored, but
			// editComparison receives the untrimmed text.
			if(value == null || "".equals(value.toString().trim())) {
				return;
			}
			Comparison comp = getComparisonAt(rowIndex);
			if(value.toString().trim().equals(comp.getName())) {
				return;
			}
			NexprProject.currentProject().getComparisonManager().editComparison(comp, value.toString());
		}
		// Fires a full data change for every column index, including ones that change nothing.
		fireTableDataChanged();
	}
	
	public List<Comparison> getSelectedComparisons() {
		List<Comparison> selComps = new ArrayList<Comparison>();
		for(Comparison comp : manager.comparisons()) {
			if(comp.isSelected()) {
				selComps.add(comp);
			}
		}
		return selComps;
	}
	
	/**
	 * Clears every selection first, so an empty rows array deselects all comparisons.
	 */
	public void setSelected(int[] rows) {
		for(Comparison comparison : manager.comparisons()) {
			comparison.setSelected(false);
		}
		for(int row : rows) {
			getComparisonAt(row).setSelected(true);
		}
		fireTableDataChanged();
	}
	
	@Override
	public int getRowCount() {
		return manager.comparisons().size();
	}
	@Override
	public int getColumnCount() {
		return 2;
	}
	@Override
	public String getColumnName(int colIndex) {
		// Column 0, the checkbox, has an empty header.
		return colIndex == 1 ? "Comparison" : "";
	}
	public Comparison getComparisonAt(int row) {
		return manager.comparisons().get(row);
	}

}

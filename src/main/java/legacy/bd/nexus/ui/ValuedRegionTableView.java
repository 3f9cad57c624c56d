/*
 * Shows a ValuedRegionList of strings as a five-column Swing table of value, chromosome name,
 * start, end and length. The first column's title comes from the constructor, and getColumnClass
 * reports Long for the three numeric columns and String for the others.
 */
package legacy.bd.nexus.ui;

import javax.swing.table.AbstractTableModel;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;

public class ValuedRegionTableView extends AbstractTableModel
{
	/**
	 * Not static, because each instance replaces element 0 with its own value header.
	 */
	private String[] columnTitles = { "Value", "Chromosome", "Start", "End", "Length" };
	private ValuedRegionList<String> regions;

	public ValuedRegionTableView(ValuedRegionList<String> vRegs, String valueHeader)
	{
		regions = vRegs;
		columnTitles[0] = valueHeader;
	}
	public int getRowCount() { return regions.size(); }
	public int getColumnCount() { return columnTitles.length; }
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		ValuedRegion<String> theRegion = regions.get(rowIndex);
		switch (columnIndex)
		{
			case 0: return theRegion.getValue();
			case 1: return theRegion.getRegion().chromName();
			case 2: return Long.valueOf((long) theRegion.start());
			case 3: return Long.valueOf((long) theRegion.end());
			// Length counts both ends, so start 100 and end 199 give 100; the sum is done in
			// double and cast to long.
			case 4: return Long.valueOf((long) (theRegion.end() - theRegion.start() + 1.0));
			default: throw new IllegalArgumentException("c:" + columnIndex);
		}
	}
	public String getColumnName(int column) { return columnTitles[column]; }
	public Class getColumnClass(int column)
		{ return column == 2 || column == 3 || column == 4? Long.class : String.class; }
}

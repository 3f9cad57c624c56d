/*
 * Table model with one row per gene region and one column per annotation name; each cell looks up
 * the gene symbol and the column name in the annotation map.
 */
package legacy.bd.nexus.ui;

import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexcommon.annotations.ExplicitAnnotationMap;
import legacy.bd.ui.table.ImmutableTableModel;

public class ExtAnnotTableModel extends ImmutableTableModel {
	ValuedRegionList<String> genes;
	ExplicitAnnotationMap<String> model;

	public ExtAnnotTableModel(ExplicitAnnotationMap<String> emodel,
			ValuedRegionList<String> vRegs) {
		super();
		this.model = emodel;
		this.genes = vRegs;
	}

	public int getRowCount() {
		return this.genes.size();
	}

	public int getColumnCount() {
		return model.getAnnotationNames().length;
	}
	
	@Override
	public String getColumnName(int columnIndex) {
		return model.getAnnotationNames()[columnIndex];
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// The row region's value serves as the gene symbol key, and the column's name, not its
		// index, selects the annotation.
		String geneSymbol = genes.get(rowIndex).getValue(); 
		return model.getValue(geneSymbol, getColumnName(columnIndex));
	}
}

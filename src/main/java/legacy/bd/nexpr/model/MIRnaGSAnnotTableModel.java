/*
 * Lists gene-symbol and miRNA pairs, adding GO annotations from the current project's gene-symbol
 * map, which is fetched once at construction. Pair.first holds the gene symbol and Pair.second the
 * miRNA, so the first column shows second.
 */
package legacy.bd.nexpr.model;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import legacy.bd.nexcommon.annotations.ExplicitAnnotationMap;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.util.Pair;

public class MIRnaGSAnnotTableModel extends AbstractTableModel {

	public static final String[] columns = {
		"miRNA",
		"Gene Symbol",
		"Biological Process",
		"Cellular Component",
		"Molecular Function"
	};
	private List<Pair<String, String>> gsMIRNAPairs;
	private ExplicitAnnotationMap<String> annotationMap;
	
	public MIRnaGSAnnotTableModel(List<Pair<String, String>> pairs) {
		gsMIRNAPairs = pairs;
		annotationMap = NexprProject.currentProject().getGSToGoAnnotMap();
	}

	public int getRowCount() {
		return gsMIRNAPairs.size();
	}

	public String getColumnName(int columnIndex) {
		return columns[columnIndex];
	}
	
	public int getColumnCount() {
		return columns.length;
	}

	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		Pair<String, String> pair = gsMIRNAPairs.get(rowIndex);
		if(columnIndex == 0) {
			return pair.second;
		}
		else if(columnIndex == 1) {
			return pair.first;
		}
		else {
			// The annotation columns use their header text as the annotation key, with the symbol
			// uppercased before lookup.
			return annotationMap.getValue(pair.first.toUpperCase(), getColumnName(columnIndex));
		}
	}
}

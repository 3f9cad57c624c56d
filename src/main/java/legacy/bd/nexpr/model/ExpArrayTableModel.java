/*
 * Presents a list of ExpArray objects as a Swing table with five fixed columns followed by one
 * column per factor name found across all arrays, sorted alphabetically. setExpArrays replaces the
 * list, rebuilds the factor columns and fires a structure change, so column count and names always
 * come from the latest list. Edits go through setValueAt, which stores sample names in the array's
 * processing params or factor values in its factors map, saves the descriptor and refreshes the
 * table unless a batch is open. Factor cells are always editable; sample cells only on unprocessed
 * arrays.
 */
package legacy.bd.nexpr.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import legacy.bd.nexpr.ExpArray;
import legacy.bd.util.CompletionException;

@SuppressWarnings("rawtypes")
public class ExpArrayTableModel extends AbstractTableModel {

	public static final int ARRAY_COL_IND = 0;
	public static final int DATA_TYPE_COL_IND = 1;
	public static final int ARRAY_TYPE_COL_IND = 2;
	public static final int CH1_COL_IND = 3;
	public static final int CH2_COL_IND = 4;
	/**
	 * Equals columns.length, so factor column i maps to factorNames.get(i - 5).
	 */
	public static final int FACTOR_START_IND = 5;
	
	public static final String CH2_SAMPLE = "Channel 2 Sample";
	public static final String CH1_SAMPLE = "Channel 1 Sample";
	public static final String ARRAY_TYPE = "Array Type";
	
	public static final String[] columns = {
		"Array", "Data Type", ARRAY_TYPE, CH1_SAMPLE, CH2_SAMPLE
	};
	
	public static final String PROCD = "Processed";
	public static final String UNPROCD = "Unprocessed";
	
	private List<ExpArray> arrays;
	private List<String> factorNames;
	
	/**
	 * While true, setValueAt still saves each descriptor but skips fireTableDataChanged;
	 * endBatchSetValue only clears the flag and fires no event.
	 */
	private boolean batchSetValue;
	
	public ExpArrayTableModel(List<ExpArray> arrays) {
		setExpArrays(arrays);
	}
	
	public void setExpArrays(List<ExpArray> arrays) {
		this.arrays = arrays;
		updateFactorNames();
		fireTableStructureChanged();
	}
	
	/**
	 * Takes the union of every array's factor keys, so a factor present on any one array gets a
	 * column; sorting keeps column order stable between rebuilds.
	 */
	public void updateFactorNames() {
		Set<String> factorSet = new HashSet<String>();
		for(ExpArray array : arrays) {
			factorSet.addAll(array.factors().keySet());
		}
		factorNames = new ArrayList<String>(factorSet);
		Collections.sort(factorNames);
	}
	
	public int getRowCount() {
		return arrays.size();
	}

	public int getColumnCount() {
		return columns.length + factorNames.size();
	}
	
	public String getColumnName(int columnIndex) {
		if(columnIndex >= 0 && columnIndex < columns.length) {
			return columns[columnIndex];
		}
		else {
			// Any index outside the fixed and factor ranges, negative ones included, reaches the
			// list and throws IndexOutOfBoundsException.
			return factorNames.get(columnIndex - columns.length);
		}
	}
	
	public Class getColumnClass(int columnIndex) {
		return String.class;
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		if(columnIndex >= FACTOR_START_IND) {
			return true;
		}
		ExpArray array = arrays.get(rowIndex);
		if(!array.isProcessed()) {
			if(columnIndex == CH1_COL_IND) {
				return true;
			}
			else if(columnIndex == CH2_COL_IND) {
				String ch2SmpName = array.ch2SampleName();
				return (ch2SmpName != null && !ch2SmpName.startsWith("Ref") && !ch2SmpName.startsWith("*"));
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		ExpArray array = arrays.get(rowIndex);
		switch(columnIndex) {
			case ARRAY_COL_IND:
				return array.name();
			case DATA_TYPE_COL_IND:
				return array.getProcessingType();
			case ARRAY_TYPE_COL_IND:
				return array.getArrayType().name();
			case CH1_COL_IND:
				return array.ch1SampleName();
			case CH2_COL_IND:
				return array.ch2SampleName();
			default:
				// Factor cells look up by header name and give null when the array lacks that
				// factor, which shows as an empty cell.
				return array.factors().get(getColumnName(columnIndex));
		}
	}
	
	public void startBatchSetValue() {
		batchSetValue = true;
	}
	
	public void endBatchSetValue() {
		batchSetValue = false;
	}

	/**
	 * Null values are ignored and others trimmed; an unchanged value returns before saving, so
	 * typing " S1 " over "S1" writes nothing. Columns 0 to 2 also return without saving.
	 */
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		ExpArray array = arrays.get(rowIndex);
		if(value != null) {
			String strVal = value.toString().trim();
			if(columnIndex >= FACTOR_START_IND && !strVal.equals(array.factors().get(getColumnName(columnIndex)))) {
				array.factors().put(getColumnName(columnIndex), strVal);
			}
			else if(columnIndex == CH1_COL_IND && !strVal.equals(array.ch1SampleName())) {
				array.getProcessingParams().put(CH1_SAMPLE, strVal);
			}
			else if(columnIndex == CH2_COL_IND) {
				if(strVal.equals(array.ch2SampleName())) {
					return;
				}
				else {
					array.getProcessingParams().put(CH2_SAMPLE, strVal);
				}
			}
			else {
				return;
			}
			try {
				array.saveDescriptor();
				if(!batchSetValue) {
					fireTableDataChanged();
				}
			} catch(IOException ex) {
				// setValueAt declares no checked exception, so the IOException is rethrown wrapped
				// with the array name.
				throw new CompletionException(ex, "Error saving descriptor for array " + array.name());
			}
		}
	}
	
	/**
	 * Rows are indices into this model's list; the result keeps the order of rows.
	 */
	public ExpArray[] getArrays(int[] rows) {
		ExpArray[] selArray = new ExpArray[rows.length];
		int i = 0;
		for(int row : rows) {
			selArray[i++] = arrays.get(row);
		}
		return selArray;
	}

	public ExpArray[] getExpArrays() {
		return arrays.toArray(new ExpArray[0]);
	}
	
	public String[] getFactorNames() {
		return factorNames.toArray(new String[0]);
	}
}

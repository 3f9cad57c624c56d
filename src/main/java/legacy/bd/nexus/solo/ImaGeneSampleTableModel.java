/*
 * Presents a sample's experiment and control file pairs as a table built from the descriptor's
 * parameters. Each key containing "Exp Channel" or "File" becomes a row: trailing digits form the
 * replicate key, and a leading "-" marks Reverse direction. Only the direction column can be
 * edited; an edit renames the parameter keys with or without "-", saves the descriptor and removes
 * all results. addReplicate appends a Forward row and its parameters in the same way.
 */
package legacy.bd.nexus.solo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexus.data.Sample;

public class ImaGeneSampleTableModel extends AbstractTableModel {
	/**
	 * The untitled first column shows "Sample" or "Replicate".
	 */
	private String[] columns = { "", "Experiment File", "Control File", "Direction" };
	private Sample sample;
	private List<ImaGeneSampleRow> rows;
	private boolean editable;
		
	public ImaGeneSampleTableModel(Sample sample, boolean editable) {
		this.sample = sample;
		this.editable = editable;
		DataDescriptor descriptor = sample.descriptor();
		rows = new ArrayList<ImaGeneSampleRow>();
		for (Map.Entry<String, String> entry : descriptor.parameters.entrySet()) {
			String key = entry.getKey();
			// Experiment file keys contain either "Exp Channel" or "File".
			int index = key.indexOf("Exp Channel");
			// "File" is checked only when the key has no "Exp Channel".
			if (index == -1) {
				index = key.indexOf("File");
			}
			if (index >= 0) {
				// Look for the first character from the end that is not a digit.
				int ind;
				// Walks back over trailing digits: for "-File2" the index stops at 5, so the
				// suffix is "2"; for "File" it stays at 4, the key length, so there is no suffix
				// and the row is the main sample.
				for (ind = key.length(); ind > 0 && Character.isDigit(key.charAt(ind - 1)); --ind);
				String direction = key.startsWith("-")? "Reverse" : "Forward";
				boolean isReplicate = ind != key.length();
				// The control file is looked up under the same sign and suffix, so "-File2" pairs
				// with "-Cnt Channel2"; a missing entry gives a null control name. The main sample
				// gets key "".
				rows.add(new ImaGeneSampleRow(isReplicate? key.substring(ind) : "", isReplicate, entry.getValue(), descriptor.parameters.get((key.startsWith("-") ? "-" : "") + "Cnt Channel" + key.substring(ind)), direction));
			}
		}
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columns.length;
	}
	
	public String getColumnName(int columnIndex) {
		return columns[columnIndex];
	}
	
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Only the Direction column, and only when the model was built as editable.
		return editable && columnIndex == 3;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		ImaGeneSampleRow row = rows.get(rowIndex);
		switch (columnIndex) {
		case 0:
			return row.isReplicate? "Replicate" : "Sample";
		case 1:
			return row.expFilename;
		case 2:
			return row.ctrlFilename;
		case 3:
			return row.direction;
		default:
			return null;
		}
	}
	
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		// Out-of-range rows and any other column are ignored.
		if (rowIndex < 0 || rowIndex >= rows.size() || columnIndex != 3) {
			return;
		}
		ImaGeneSampleRow row = rows.get(rowIndex);
		// Setting the same direction, in any letter case, changes nothing.
		if (row.direction.equalsIgnoreCase(value.toString())) {
			return;
		}
		// Obtain old direction.
		String oldDirectionSign = "Reverse".equals(row.direction)? "-" : "";
		// Obtain new direction.
		String newDirectionSign = "Reverse".equals(value.toString())? "-" : "";
		// Update direction in internal data structure.
		sample.processingParameters().remove(oldDirectionSign + "File" + row.key);
		sample.processingParameters().remove(oldDirectionSign + "Cnt Channel" + row.key);
		row.direction = value.toString();
		// Entries removed under the old sign are re-added under the new one, so moving key "2"
		// from Forward to Reverse turns File2 and Cnt Channel2 into -File2 and -Cnt Channel2.
		sample.processingParameters().put(newDirectionSign + "File" + row.key, row.expFilename);
		sample.processingParameters().put(newDirectionSign + "Cnt Channel" + row.key, row.ctrlFilename);
		// Save the sample descriptor.
		sample.saveSampleDescriptor("Update file direction");
		// Remove all previously computed results.
		sample.removeAllResults();
	}
	
	public void addReplicate(String expFilename, String ctrlFilename) {
		// Add a row.
		ImaGeneSampleRow row = new ImaGeneSampleRow(Integer.toString(getRowCount()), true, expFilename, ctrlFilename, "Forward");
		// The key is the row count before the append, so with two rows the new key is "2". The row
		// is Forward, so its parameters carry no "-".
		rows.add(row);
		// Add parameters and filenames to the internal data structure.
		sample.processingParameters().put("File" + row.key, row.expFilename);
		sample.processingParameters().put("Cnt Channel" + row.key, row.ctrlFilename);
		// Save the sample descriptor.
		sample.saveSampleDescriptor("Add replicate");
		sample.removeAllResults();
		// Listeners are notified only after the parameters are stored and saved.
		fireTableDataChanged();
	}
	
	/**
	 * The key holds only the digit suffix, from which the parameter names are rebuilt for each
	 * edit.
	 */
	private class ImaGeneSampleRow {
		String key;
		String direction;
		boolean isReplicate;
		String expFilename;
		String ctrlFilename;
		
		ImaGeneSampleRow(String key, boolean isReplicate, String expFilename, String ctrlFilename, String direction) {
			this.key = key;
			this.direction = direction;
			this.isReplicate = isReplicate;
			this.expFilename = expFilename;
			this.ctrlFilename = ctrlFilename;
		}
	}
}

/*
 * Table model listing a sample's data files, one row per file parameter in the sample descriptor,
 * with columns for a row label, the file path and the read direction. Row kind and direction are
 * parsed from each parameter key. Direction edits and added replicates are written back as
 * processing parameters, after which the descriptor is saved and all existing results are removed.
 * Rows are sorted with non-replicate rows first.
 */
package legacy.bd.nexus.solo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexus.data.Sample;

@SuppressWarnings("serial")
public class SampleTableModel extends AbstractTableModel {
	/**
	 * Column 2, "Direction", is the only one isCellEditable can allow.
	 */
	private String[] columns = { " ", "File", "Direction" };
	static final String SAMPLE = "Sample";
	static final String REPLICATE = "Replicate";
	static final String REVERSE = "Reverse";
	static final String FORWARD = "Forward";

	private Sample sample;
	private List<Row> rows;
	private boolean editable;

	SampleTableModel(Sample sample, boolean editable) {
		this.sample = sample;
		this.editable = editable;

		DataDescriptor descriptor = sample.descriptor();
		this.rows = new ArrayList<Row>();
		for (Map.Entry<String, String> entry : descriptor.parameters.entrySet()) {
			String key = entry.getKey();
			// Keys containing "File Sample" never become rows.
			if (key.indexOf("File Sample") >= 0) {
				continue;
			}

			boolean isMatched = false;

			int ind = key.indexOf("File"); // ind == 0 for file and ind == 1 for
											// reverse file
			if (0 != ind && 1 != ind) {
				ind = key.indexOf("Matched File"); // ind == 0 for
													// matched file
				if (0 == ind) {
					isMatched = true;
				}
			}
			// Example keys: "File" gives the forward main row, "-File2" a reverse replicate with
			// key "2", and "Matched File1" a matched replicate. Keys where "File" is at neither
			// index 0 nor 1, and that do not start with "Matched File", are skipped.
			if (0 == ind || 1 == ind) {
				// strip the trailing digits that number a replicate
				int s = key.length();
				while (s > 0 && Character.isDigit(key.charAt(s - 1))) {
					s--;
				}

				// Direction comes only from a leading minus sign, so matched keys are always
				// forward.
				String direction = key.startsWith("-")?REVERSE:FORWARD;

				// Trailing digits make the row a replicate and become its key; without them the
				// key is empty.
				boolean isReplicate = s != key.length();
				if (ind == 0 || ind == 1) {
					this.rows.add(new Row(isReplicate ? key.substring(s) : "", 
									isReplicate, 
									entry.getValue(), 
									direction,
									isMatched));
				}
			}
		}

		Collections.sort(this.rows);
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return columns[columnIndex];
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return this.editable && columnIndex == 2;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		if (rowIndex < 0 || rowIndex >= rows.size() || columnIndex < 0
				|| columnIndex >= getColumnCount()) {
			return null;
		}

		Row row = rows.get(rowIndex);
		switch (columnIndex) {
		case 0:
			// Replicates read "Replicate2" or "Matched File2"; any row without trailing digits
			// reads "Sample".
			return row.isReplicate ? (row.isMatched ? "Matched File" + row.key : REPLICATE + row.key) : SAMPLE;
		case 1:
			return row.filename;
		case 2:
			return row.direction;
		}

		return null;
	}

	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		if (rowIndex < 0 || rowIndex >= rows.size() || columnIndex != 2) {
			return;
		}

		Row row = rows.get(rowIndex);
		// Matched rows keep their direction, and a value equal to the current one, ignoring case,
		// changes nothing.
		if (row.isMatched || row.direction.equalsIgnoreCase(value.toString())) {
			return;
		}

		// The parameter key encodes direction as a "-" prefix: switching replicate "2" to Reverse
		// replaces key "File2" with "-File2", and the main row swaps "File" for "-File".
		String newDirectionSign = REVERSE.equals(value.toString()) ? "-" : "";
		String oldDirectionSign = REVERSE.equals(row.direction) ? "-" : "";

		// remove the key from the sample processing parameters map
		sample.processingParameters().remove(
				oldDirectionSign + "File" + row.key);

		row.direction = value.toString();

		// add the key-value to the sample processing parameters map
		sample.processingParameters().put(newDirectionSign + "File" + row.key,
				row.filename);
		sample.saveSampleDescriptor("Update file direction");
		// Results computed with the old direction are discarded once the change is saved.
		sample.removeAllResults();

		fireTableDataChanged();
	}

	// add replicate info into sample description and the sample parameters
	public void addReplicate(String file) {

		// The new key is the current row count, e.g. with three rows the replicate is stored as
		// "File3" and labelled "Replicate3".
		Row row = new Row(Integer.toString(getRowCount()), true, file, FORWARD);

		this.rows.add(row);
		this.sample.processingParameters().put("File" + row.key, row.filename);
		this.sample.saveSampleDescriptor("Add replicate");
		this.sample.removeAllResults();
		fireTableDataChanged();
	}

	/**
	 * One displayed file; key holds the replicate digits as text and is empty for a row without
	 * them.
	 */
	private class Row implements Comparable<Row> {
		String key;
		boolean isReplicate;
		String filename;
		String direction;
		boolean isMatched;

		Row(String key, boolean isReplicate, String filename, String direction) {
			this(key,isReplicate, filename, direction, false);
		}

		Row(String key, boolean isReplicate, String filename, String direction, boolean isMatched) {
			this.key = key;
			this.isReplicate = isReplicate;
			this.filename = filename;
			this.direction = direction;
			this.isMatched = isMatched;
		}

		public int compareTo(Row other) {
			// Non-replicate rows sort before replicates, and replicates compare their keys as
			// strings, so "10" sorts before "2".
			if (!this.isReplicate) {
				return other.isReplicate ? -1 : 0;
			}
			return this.key.compareTo(other.key);
		}
	}

}

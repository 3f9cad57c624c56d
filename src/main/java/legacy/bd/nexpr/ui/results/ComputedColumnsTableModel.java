/*
 * Table model with one row per probe and one Double column per computed column of the current
 * project. Cells come from the project's ComputedColumns, looked up by column index and probe
 * name. Any change there fires a structure change, so the table rebuilds its columns.
 */
package legacy.bd.nexpr.ui.results;

import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.ui.results.computedcolumns.ComputedColumnDescriptor;
import legacy.bd.nexpr.ui.results.computedcolumns.ComputedColumns;

public class ComputedColumnsTableModel extends AbstractTableModel implements ChangeListener {

	private ComputedColumns distances;

	List<String> probes;

	public ComputedColumnsTableModel(List<String> probes) {
		this.probes = probes;
		distances = NexprProject.currentProject().computedColumns();
		distances.addChangeListener(this);
	}

	@Override
	public int getRowCount() {
		return probes.size();
	}

	@Override
	public int getColumnCount() {
		return distances.getColumnDescriptors().size();
	}

	@Override
	public Class getColumnClass(int columnIndex) {
		return Double.class;
	}

	@Override
	public String getColumnName(int columnIndex) {
		ComputedColumnDescriptor cc = distances.getColumnDescriptors().get(columnIndex);
		return cc.getFullName();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return distances.getValue(columnIndex, probes.get(rowIndex));
	}

	/**
	 * Returns the sign of the difference. A NaN difference fails both tests and gives -1.
	 */
	public int compare(int col, int row1, int row2) {
		double diff = distances.getValue(col, probes.get(row1)) - distances.getValue(col, probes.get(row2));
		return diff == 0. ? 0 : diff > 0. ? 1 : -1;
	}

	public void stateChanged(ChangeEvent e) {
		fireTableStructureChanged();
	}

	/**
	 * Fires no table event, so callers must refresh the table themselves.
	 */
	void updateProbeList(List<String> probeList) {
		this.probes = probeList;
	}

	/**
	 * Removes the column from the project's shared ComputedColumns, not only from this view.
	 */
	public void deleteColumn(int col) {
		distances.removeColumn(col);
	}

	public ComputedColumnDescriptor distDescriptor(int col) {
		return distances.getColumnDescriptors().get(col);
	}

}

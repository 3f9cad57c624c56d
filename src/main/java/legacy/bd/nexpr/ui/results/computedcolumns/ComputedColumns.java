/*
 * Keeps a project's computed probe columns in one serialized file, loaded lazily on first access
 * through columns(). Each change rewrites the whole list and then tells the weakly held listeners
 * on the event thread. Columns are addressed by list position, which is insertion order, with a
 * replaced column moving to the end.
 */
package legacy.bd.nexpr.ui.results.computedcolumns;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeListener;

import legacy.bd.ui.WeakChangeListenerList;
import legacy.bd.util.ChangeNotifier;
import legacy.bd.util.CompletionException;

/**
 * The computed probe columns of a project, saved in the project folder whenever they change.
 */
public class ComputedColumns implements ChangeNotifier {

	private File file;
	/**
	 * Null until first loaded; reads go through columns().
	 */
	private List<ComputedColumn> columns;
	private WeakChangeListenerList listeners = new WeakChangeListenerList();

	public ComputedColumns(File projDir) {
		file = new File(projDir, "computedColumns.dat");
	}

	/**
	 * Loads the stored columns, if not yet done, and readies their probe lookups.
	 */
	public synchronized void configureProbeInds() {
		for (ComputedColumn c : columns()) {
			c.configureProbeInds();
		}
	}

	@SuppressWarnings("unchecked")
	private synchronized List<ComputedColumn> columns() {
		// A missing file gives an empty list; a read or class failure is rethrown as
		// CompletionException.
		if (columns == null) {
			columns = new ArrayList<ComputedColumn>();
			if (file.exists()) {
				try {
					ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
					try {
						columns.addAll((List<ComputedColumn>) in.readObject());
					} finally {
						in.close();
					}
				} catch (IOException ex) {
					throw new CompletionException(ex);
				} catch (ClassNotFoundException ex) {
					throw new CompletionException(ex);
				}
			}
		}
		return columns;
	}

	/**
	 * Not synchronized itself; its only callers, addColumn and removeColumn, are.
	 */
	private void save() {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			try {
				out.writeObject(new ArrayList<ComputedColumn>(columns()));
			} finally {
				out.close();
			}
		} catch (IOException ex) {
			throw new CompletionException(ex);
		}
	}

	/**
	 * A column whose name is already taken replaces the old one.
	 */
	public synchronized void addColumn(ComputedColumn column) {
		String name = column.descriptor().getFullName();
		List<ComputedColumn> cols = columns();
		// Only the first column of that name is removed, and the new one goes to the end, so later
		// columns' indexes shift down by one.
		for (int i = 0; i < cols.size(); i++) {
			if (cols.get(i).descriptor().getFullName().equals(name)) {
				cols.remove(i);
				break;
			}
		}
		// The lookup is built before the column becomes visible to readers.
		column.configureProbeInds();
		cols.add(column);
		// Saved before listeners hear of it, so they see a stored state.
		save();
		listeners.broadcastOnEDT();
	}

	public synchronized void removeColumn(int col) {
		// An index out of range throws here, before anything is saved.
		columns().remove(col);
		save();
		listeners.broadcastOnEDT();
	}

	public synchronized List<ComputedColumnDescriptor> getColumnDescriptors() {
		List<ComputedColumnDescriptor> result = new ArrayList<ComputedColumnDescriptor>();
		for (ComputedColumn c : columns()) {
			result.add(c.descriptor());
		}
		return result;
	}

	public synchronized Set<String> columnNames() {
		// Keeps list order, so the position of a name matches the col index of getValue.
		Set<String> result = new LinkedHashSet<String>();
		for (ComputedColumn c : columns()) {
			result.add(c.descriptor().getFullName());
		}
		return result;
	}

	public synchronized double getValue(int col, String probe) {
		// NaN when the column has no value for the probe.
		return columns().get(col).getValue(probe);
	}

	public void addChangeListener(ChangeListener cl) {
		listeners.addChangeListener(cl);
	}

	public void removeChangeListener(ChangeListener cl) {
		listeners.removeChangeListener(cl);
	}
}

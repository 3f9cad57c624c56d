package legacy.bd.nexpr;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeListener;

import legacy.bd.io.TabbedIO;
import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.nexcommon.Factored;
import legacy.bd.ui.WeakChangeListenerList;
import legacy.bd.util.ChangeNotifier;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;

/**
 * Stores factors for probes, where the factors are created by the user.
 */
public class UserProbeLabels implements ChangeNotifier {
	/**
	 * Header of the column holding probe names in the saved file; it is never a label column.
	 */
	private static final String PROBES = "__PROBES__";
	public static final String CLUST = "(Clust)";
	/** File to store the labels. */ 
	private File file;
	/**	Maps probe names to the index in {@link #columns}. */
	private Map<String, Integer> probeInds;
	/** {@code Map} from column names to values for probes. */
	private Map<String, List<String>> columns;
	/** Canonical mapping of {@code String} labels. */
	private Map<String, String> labels;
	private WeakChangeListenerList listeners = new WeakChangeListenerList();

	
	//--------------------------------------------------------------------
	/**
	 * Creates a {@code UserProbeLabels}, linked with the given file. If
	 * {@code labelFile} does not exist then it is not loaded (the file is only
	 * created after a user label group is added).
	 * @param labelFile the location of the file to use the save or load, or
	 * the non-existent path where one may be created
	 */
	public UserProbeLabels(Map<String, Integer> probes, File labelFile) {
		file = labelFile;
		// The presized map is replaced on the next line; the caller's map is used directly, so
		// probes added later by ensureProbeInd also appear in it.
		probeInds = new HashMap<String, Integer>(2 * probes.size());
		probeInds = probes;
		columns = new HashMap<String, List<String>>();
		labels = new HashMap<String, String>();
		// A missing file leaves the store empty; it is only written by save after a column is
		// added or removed.
		if (labelFile.exists()) {
			loadFile(labelFile);
		}
	}
	

	//--------------------------------------------------------------------
	// Factor methods
	//--------------------------------------------------------------------
	/**
	 * Returns the label for the probe from the given column, or the empty
	 * {@code String} if the probe or column are not known.
	 * @param probe the probe name
	 * @param col the column name
	 * @return {@code String} of results
	 */
	public String label(String probe, String col) {
		// Returns the empty string rather than null when either the column or the probe is
		// unknown.
		List<String> column = columns.get(col);
		Integer ind = probeInds.get(probe);
		if ((column != null) && (ind != null)){
			return column.get(ind);
		}
		return "";
	}
	
	public Set<String> columnNames() {
		return columns.keySet();
	}
	

	//--------------------------------------------------------------------
	// Listener methods
	//--------------------------------------------------------------------
	public void addChangeListener(ChangeListener cl) {
		listeners.addChangeListener(cl);
	}


	public void removeChangeListener(ChangeListener cl) {
		listeners.removeChangeListener(cl);
	}


	//--------------------------------------------------------------------
	// File loading and saving methods
	//--------------------------------------------------------------------
	private void loadFile(File source) {
		TabbedKeyValueStream kv = new TabbedKeyValueStream(source);
		// Copy the keys so removing the probe column does not change the stream's own key set.
		Set<String> cols = new HashSet<String>(kv.keys());
		cols.remove(PROBES);
		for (String c : cols) {
			createColumn(c);
		}
		// Probes in the file but not in the given map get new indices, and every column grows by
		// one empty entry.
		for (Map<String, String> row : kv) {
			int probeInd = ensureProbeInd(row.get(PROBES));
			for (String c : cols) {
				columns.get(c).set(probeInd, canonicalLabel(row.get(c)));
			}
		}
	}


	/**
	 * Rewrites the whole file from memory on every change; an I/O failure surfaces as an unchecked
	 * CompletionException.
	 */
	private void save() {
		try {
			List<String> header = new ArrayList<String>();
			header.add(PROBES);
			// The header order follows the map's key order; rows are keyed maps, so values still
			// line up with their headers.
			header.addAll(columns.keySet());
			TabbedIO.save(file, createIterable(), header.toArray(new String[0]));
		} catch (IOException ex) {
			throw new CompletionException(ex);
		}
	}
	private Iterable<Map<String, String>> createIterable() { 
		return new Iterable<Map<String, String>>() {
			public Iterator<Map<String, String>> iterator() { 
				return new LocalIterator();
			}
		};
	}
	/**
	 * Walks probes in probeInds key order, one row per probe, with every current column filled in.
	 */
	private class LocalIterator implements Iterator<Map<String, String>> {
		Iterator<String> strIter = probeInds.keySet().iterator();
		public boolean hasNext() { 
			return strIter.hasNext();
		}
		public Map<String, String> next() {
			String p = strIter.next();
			int ind = probeInds.get(p);
			Map<String, String> result = new HashMap<String, String>();
			result.put(PROBES, p);
			for (String c : columns.keySet()) {
				result.put(c, columns.get(c).get(ind));
			}
			return result;
		}
		public void remove() { 
			throw new UnsupportedOperationException("Not supported yet.");
		}
	}


	//--------------------------------------------------------------------
	// User label methods
	//--------------------------------------------------------------------
	/**
	 * Creates a new column with empty strings.
	 */
	private List<String> createColumn(String colName) {
		// Every column has one entry per known probe, so an index from probeInds is valid in each
		// column.
		ArrayList<String> result = new ArrayList<String>(probeInds.size());
		for (int i = 0; i < probeInds.size(); i++) {
			result.add("");
		}
		columns.put(colName, result);
		return result;
	}


	/**
	 * Adds a new label column.
	 * @param <T> {@code Collection<String>} parameterized type
	 * @param colName column name
	 * @param groups a {@code Map} from group labels to collections of probe
	 * identifiers that "belong" to that group
	 */
	public <T extends Collection<String>> void addColumn(String colName, Map<String, T> groups) {
		List<String> result = createColumn(colName);
		// A probe listed under several labels keeps the last label visited, and map order decides
		// which one that is. Probes not in any group stay empty.
		for (String label : groups.keySet()) {
			String cl = canonicalLabel(label);
			for (String p : groups.get(label)) {
				int probeInd = ensureProbeInd(p);
				result.set(probeInd, cl);
			}
		}
		save();
		listeners.broadcast();
	}


	/**
	 * Cluster columns are told apart only by the CLUST suffix on their name.
	 */
	public <T extends Collection<String>> void addClusterColumn(String colName, Map<String, T> groups) {
		addColumn(colName + CLUST, groups);
	}

	
	/**
	 * Removing an unknown name still saves and notifies listeners.
	 */
	public void removeColumn(String colName) {
		columns.remove(colName);
		save();
		listeners.broadcast();
	}


	/**
	 * Returns the index of the probe. Creates a new entry in each column if
	 * the probe doesn't exist.
	 * @param p probe name
	 * @return map index of probe
	 */
	private int ensureProbeInd(String p) {
		Integer ind = probeInds.get(p);
		if (ind == null) {
			// New indices are appended, so they stay dense from 0 to size minus 1 as long as the
			// map only grows through this method.
			ind = probeInds.size();
			probeInds.put(p, ind);
			for (List<String> c : columns.values()) {
				c.add("");
			}
		}
		return ind;
	}


	/**
	 * Returns a canonical {@code String} for the given value. Ensures identity
	 * comparison is valid for equal values.
	 * @param label a {@code String} value
	 * @return canonical {@code String} for {@code label}
	 */
	private String canonicalLabel(String label) {
		// Equal labels share one instance, so many probes with the same label share one string.
		String result = labels.get(label);
		if (result == null) {
			labels.put(label, label);
			result = label;
		}
		return result;
	}


	public Fun<String, Factored> probeToFactored() {
		return new Fun<String, Factored>() {
			public Factored eval(final String probe) {
				return new Factored() {
					public String getFactorValue(String factor) {
						Integer ind = probeInds.get(probe);
						// An unknown factor name gives a null column and a NullPointerException
						// here, unlike label().
						return (ind == null)? "" : columns.get(factor).get(ind);
					}
					public Map<String, String> factors() {
						Integer ind = probeInds.get(probe);
						if (ind == null) {
							// An unknown probe yields an empty, unmodifiable map.
							return Collections.EMPTY_MAP;
						}
						HashMap<String, String> result = new HashMap<String, String>();
						for (String head : columns.keySet()) {
							result.put(head, columns.get(head).get(ind));
						}
						return result;
					}
					public String name() {
						return probe;
					}
					public String toString() {
						return probe;
					}
				};
			}
		};
	}


}

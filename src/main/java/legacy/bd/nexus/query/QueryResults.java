/*
 * For each located target, the results gather the event names of each sample from its copy-number
 * and allelic calls. They then work out the share of samples that have each event and the median
 * probe value of each sample. These fill the three tabs of a dialog that the caller titles and
 * shows. The query type map supplies both the panel's choices and the keys that showResults looks
 * up.
 */
package legacy.bd.nexus.query;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.SNPSegConstants;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.CallConstants;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.ProbeTypeValuedGenomePair;
import legacy.bd.nexus.data.Sample;
import legacy.bd.ui.DialogUtil;
import legacy.bd.util.Array;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Map2D;

import org.jdesktop.swingx.JXTable;

/**
 * The answer to a query over the samples of a result set: for each located entry, the share of
 * samples with each event overlapping it, the events of each sample, and each sample's median
 * probe value there.
 */
public class QueryResults {

	private final JDialog dialog;

	private QueryResults(JDialog dialog) {
		this.dialog = dialog;
	}

	public JDialog getDialog() {
		return dialog;
	}

	/**
	 * The query types of the current organism by name: genes, miRNAs, the selected probe types
	 * and regions.
	 */
	public static Map<String, QueryType> getQueryTypes() {
		// Insertion order keeps genes, miRNAs, probe types and then regions; when two types share
		// a name, the later one replaces the earlier.
		Map<String, QueryType> result = new LinkedHashMap<String, QueryType>();
		List<QueryType> types = new ArrayList<QueryType>();
		types.add(new GeneSymbolQueryType());
		types.add(new MiRNAQueryType());
		for (ProbeTypeValuedGenomePair<String> p : Organism.current().probeMappingManager().getOrderedProbeRegions()) {
			types.add(new ProbeQueryType(p));
		}
		types.add(new ChromosomeRegionQueryType());
		for (QueryType t : types) {
			result.put(t.toString(), t);
		}
		return result;
	}

	/**
	 * Queries the results for the entries in the first column of the table's selected rows, or
	 * of all its rows when none is selected, using the query type named by key.
	 */
	public static void showResults(String key, String columnName, JXTable table, CGHResults results, Window parent) {
		QueryType type = getQueryTypes().get(key);
		int[] rows = table.getSelectedRows();
		if (rows.length == 0) {
			// With no selection, every row of the view is used, which means rows hidden by a
			// filter are left out.
			rows = new int[table.getRowCount()];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = i;
			}
		}
		List<String> entries = new ArrayList<String>(rows.length);
		for (int row : rows) {
			// View rows are converted to model rows so that sorting or filtering still reads the
			// right entry from model column 0.
			Object v = table.getModel().getValueAt(table.convertRowIndexToModel(row), 0);
			if (v != null) {
				entries.add(v.toString());
			}
		}
		QueryResults qr = getResults(type.getLocations(entries), results, parent);
		if (qr == null) {
			JOptionPane.showMessageDialog(parent, "Query returned no results.");
		} else {
			qr.getDialog().setTitle("Query Results: " + columnName);
			qr.getDialog().setVisible(true);
		}
	}

	/**
	 * Null when no entry of the query could be located.
	 */
	@SuppressWarnings("unchecked")
	public static QueryResults getResults(QueryInfo info, CGHResults results, Window parent) {
		Map<Object, ChromosomeRegion> locations = info.locations;
		if (locations.isEmpty()) {
			return null;
		}
		List<Sample> samples = results.getSamples();
		// Targets follow the key order of the location map, and this order fixes the target order
		// in every tab.
		List<Object> targets = new ArrayList<Object>(locations.keySet());

		// The events of each sample at each target.
		List<List<Set<String>>> events = new ArrayList<List<Set<String>>>();
		// Holds the union of all event names in the order first seen, which gives the event
		// columns of the aggregate tab.
		Set<String> eventNames = new LinkedHashSet<String>();
		for (int s = 0; s < samples.size(); s++) {
			Sample sample = samples.get(s);
			List<Set<String>> sampleEvents = new ArrayList<Set<String>>();
			for (int t = 0; t < targets.size(); t++) {
				Set<String> found = sampleEvents(results, sample, locations.get(targets.get(t)));
				eventNames.addAll(found);
				sampleEvents.add(found);
			}
			events.add(sampleEvents);
		}

		Map2D<Object, String, Double> aggregate = new Map2D<Object, String, Double>();
		for (int t = 0; t < targets.size(); t++) {
			for (String e : eventNames) {
				int cnt = 0;
				for (int s = 0; s < samples.size(); s++) {
					if (events.get(s).get(t).contains(e)) {
						cnt++;
					}
				}
				// With 10 samples and 3 having "Gain" at a target, the value is 0.3; an event seen
				// only elsewhere gives 0.0 here, and no samples gives 0.0 instead of 0/0.
				aggregate.put(targets.get(t), e, samples.isEmpty() ? 0.0 : (double) cnt / samples.size());
			}
		}

		String[] sampleNames = new String[samples.size()];
		String[] targetNames = new String[targets.size()];
		for (int t = 0; t < targets.size(); t++) {
			targetNames[t] = targets.get(t).toString();
		}
		Double[][] medians = new Double[samples.size()][targets.size()];
		// Column 0 holds the sample name, so target t sits in column t + 1.
		Object[][] eventCells = new Object[samples.size()][targets.size() + 1];
		for (int s = 0; s < samples.size(); s++) {
			Sample sample = samples.get(s);
			sampleNames[s] = sample.name();
			eventCells[s][0] = sample.name();
			for (int t = 0; t < targets.size(); t++) {
				medians[s][t] = probeMedian(sample, locations.get(targets.get(t)));
				// A sample with no event at the target gets an empty cell.
				eventCells[s][t + 1] = String.join(", ", events.get(s).get(t));
			}
		}
		String[] eventColumns = new String[targets.size() + 1];
		eventColumns[0] = "Sample";
		System.arraycopy(targetNames, 0, eventColumns, 1, targetNames.length);

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Aggregate", table(new AggregateQueryTableModel<Object>(aggregate)));
		tabs.addTab("Sample Events", table(new DefaultTableModel(eventCells, eventColumns) {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		}));
		tabs.addTab("Probe Medians", table(new ProbeMedianTableModel(sampleNames, targetNames, medians)));

		JDialog dialog = DialogUtil.createJDialog(parent, "Query Results", false);
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(tabs, BorderLayout.CENTER);
		// Entries that could not be located are listed under the tabs.
		if (!info.missing.isEmpty()) {
			dialog.getContentPane().add(new JLabel("Not found: " + String.join(", ", info.missing)), BorderLayout.SOUTH);
		}
		dialog.setSize(DialogUtil.getHeightRelativeScreenSize(0.6, 0.6));
		DialogUtil.center(parent, dialog);
		return new QueryResults(dialog);
	}

	private static JScrollPane table(TableModel model) {
		JXTable t = new JXTable(model);
		t.setColumnControlVisible(true);
		return new JScrollPane(t);
	}

	/**
	 * The names of the copy-number and allelic calls of the sample that overlap the region.
	 */
	private static Set<String> sampleEvents(CGHResults results, Sample sample, ChromosomeRegion region) {
		Set<String> found = new LinkedHashSet<String>();
		ValuedGenome<Integer> cn = results.getValues(sample);
		if (cn != null) {
			for (ValuedRegion<Integer> vr : cn.getOverlapping(region)) {
				// Unchanged regions are left out, and the set merges repeats of one call across
				// several overlapping regions.
				if (vr.getValue() != CallConstants.UNCHANGED) {
					found.add(CallConstants.getCallValueName(vr.getValue()));
				}
			}
		}
		ValuedGenome<Integer> zyg = results.getHomozygousRegions(sample);
		if (zyg != null) {
			for (ValuedRegion<Integer> vr : zyg.getOverlapping(region)) {
				if (vr.getValue() != SNPSegConstants.NORMAL) {
					found.add(SNPSegConstants.getAlleleCallValueName(vr.getValue()));
				}
			}
		}
		return found;
	}

	/**
	 * Null when the sample has no probes in the region.
	 */
	private static Double probeMedian(Sample sample, ChromosomeRegion region) {
		// A sample without a probe result gets a null median instead of a failed read.
		if (!sample.resultExists(Sample.PROBES)) {
			return null;
		}
		try {
			ValuedRegionList<ChannelVal> probes = sample.getChannelValRegion(Sample.PROBES, region);
			if (probes.isEmpty()) {
				return null;
			}
			double[] vals = new double[probes.size()];
			for (int i = 0; i < vals.length; i++) {
				vals[i] = probes.get(i).getValue().val;
			}
			return Array.finiteMedian(vals);
		} catch (IOException ioe) {
			throw new CompletionException(ioe);
		}
	}
}

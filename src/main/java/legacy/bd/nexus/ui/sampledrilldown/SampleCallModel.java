/*
 * Builds its rows once from a CallDetailsBuilder: the call details, their probe counts and whether
 * SNP data exists. Fixed columns are found by name rather than position, because the heterozygous
 * and probe-count columns appear only for some samples. Optional columns follow them through
 * optColumnIndexes, where 0 is the base-pair genes column and any value k is column k - 1 of the
 * TrackViewTableModel. Include edits reach ChangeListeners as well as table listeners.
 * getSelectedCalls and getNotes turn rows back into region lists split by call type.
 */
package legacy.bd.nexus.ui.sampledrilldown;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.CallDetailsBuilder;
import legacy.bd.nexus.data.SingleSampleDrillDownModel;
import legacy.bd.nexus.ui.TrackViewTableModel;
import legacy.bd.ui.table.ColumnVisibilityModel;
import legacy.bd.util.Pair;

/**
 * Table of one sample's copy-number and allelic calls, one row per call. The "Include" column
 * marks the selected rows; classification and notes can be edited. Optional track columns follow
 * the fixed ones.
 */
public class SampleCallModel extends AbstractTableModel
		implements ColumnVisibilityModel.VisibilityClient, TrackViewTableModel.RegionList {

	/**
	 * These strings are both the column headers and the keys that getColumnClass, getValueAt and
	 * setValueAt dispatch on, so renaming one changes both.
	 */
	private static final String INCLUDE = "Include", REGION = "Chromosome Region", EVENT = "Event",
			LENGTH = "Region Length", MIN_REGION = "Min Region", MAX_REGION = "Max Region",
			MEDIAN = "Probe Median", HETER = "% Heterozygous", PROBES = "Probes",
			CNV_OVERLAP = "% of CNV Overlap", PVALUE = "Call PValue", CLASSIFICATION = "Classification",
			NOTES = "Notes";

	public ValuedRegionList<CallInfo> allCnCallInfoList;
	public ValuedRegionList<CallInfo> allSnpCallInfoList;

	private final CallDetailsBuilder builder;
	private final List<CallDetails> details;
	/**
	 * Parallel to details and indexed by row; its length is fixed when the model is built.
	 */
	private final boolean[] included;
	private boolean hasSnps;
	private String[] columnNames;
	/**
	 * Empty until switchState maps the visible optional columns, so only the fixed columns show at
	 * first.
	 */
	private int[] optColumnIndexes = new int[0];
	private ColumnVisibilityModel visModel;
	private final TrackViewTableModel trackTableModel;
	private final EventListenerList changeListeners = new EventListenerList();

	public SampleCallModel(SingleSampleDrillDownModel ddModel) {
		this(new CallDetailsBuilder(ddModel));
	}

	public SampleCallModel(CallDetailsBuilder builder) {
		this.builder = builder;
		details = builder.buildRegionDetails();
		allCnCallInfoList = builder.allCnCallInfoList;
		allSnpCallInfoList = builder.allSnpCallInfoList;
		hasSnps = builder.hasSnps();
		// Every call starts included, so selecting nothing shows and exports all calls.
		included = new boolean[details.size()];
		Arrays.fill(included, true);
		for (CallDetails cd : details) {
			// Copy-number calls count copy-number probes and allelic calls count SNP probes, in
			// each case the probes overlapping the call's region. When the genome is null,
			// probeCount keeps the value the builder gave it.
			ValuedGenome<ChannelVal> probes = cd.cN ? builder.cnProbes : builder.snps;
			if (probes != null) {
				ValuedRegionList<ChannelVal> chrProbes = probes.get(cd.region.chromosome());
				cd.probeCount = chrProbes == null ? 0 : chrProbes.getOverlapping(cd.region.start(), cd.region.end()).size();
			}
		}
		columnNames = initColumnNames();
		// Built last because it receives this model as its RegionList, which needs details to be
		// in place.
		trackTableModel = new TrackViewTableModel(this, false);
	}

	private String[] initColumnNames() {
		// Seven leading columns and four trailing ones, so a sample without SNPs and without probe
		// counts has 11 columns, and one with both has 13.
		List<String> names = new ArrayList<String>(Arrays.asList(INCLUDE, REGION, EVENT, LENGTH, MIN_REGION, MAX_REGION, MEDIAN));
		if (hasSnps) {
			names.add(HETER);
		}
		if (builder.includeProbeCounts()) {
			names.add(PROBES);
		}
		names.addAll(Arrays.asList(CNV_OVERLAP, PVALUE, CLASSIFICATION, NOTES));
		return names.toArray(new String[names.size()]);
	}

	public boolean hasSnps() {
		return hasSnps;
	}

	/**
	 * Lets every sample of a results table show the SNP column once any of them has SNPs.
	 */
	public void setHasSnps(boolean hasSnps) {
		// The columns are rebuilt only on a real change, and a structure change is fired because
		// the column count shifts by one.
		if (this.hasSnps != hasSnps) {
			this.hasSnps = hasSnps;
			columnNames = initColumnNames();
			fireTableStructureChanged();
		}
	}

	/**
	 * Returns -1 when the builder does not include probe counts.
	 */
	public int probeNumberColumnIndex() {
		return Arrays.asList(columnNames).indexOf(PROBES);
	}

	// RegionList
	public int size() {
		return details.size();
	}

	public ChromosomeRegion getRegion(int row) {
		return details.get(row).region;
	}

	public int getRowCount() {
		return details.size();
	}

	public int getColumnCount() {
		return columnNames.length + optColumnIndexes.length;
	}

	public String getColumnName(int col) {
		if (col < columnNames.length) {
			return columnNames[col];
		}
		// Example: with 11 fixed columns, column 12 reads optColumnIndexes[1]. If that entry is 3,
		// the name is track column 2.
		int optInd = optColumnIndexes[col - columnNames.length];
		return optInd == 0 ? TrackViewTableModel.BP_GENES_COL : trackTableModel.getColumnName(optInd - 1);
	}

	public Class<?> getColumnClass(int col) {
		if (col >= columnNames.length) {
			int optInd = optColumnIndexes[col - columnNames.length];
			return optInd == 0 ? String[].class : trackTableModel.getColumnClass(optInd - 1);
		}
		String name = columnNames[col];
		if (INCLUDE.equals(name)) return Boolean.class;
		if (REGION.equals(name) || MIN_REGION.equals(name) || MAX_REGION.equals(name)) return ChromosomeRegion.class;
		if (LENGTH.equals(name)) return Long.class;
		if (PROBES.equals(name)) return Integer.class;
		if (MEDIAN.equals(name) || HETER.equals(name) || CNV_OVERLAP.equals(name) || PVALUE.equals(name)) return Double.class;
		return String.class;
	}

	public Object getValueAt(int row, int col) {
		if (col >= columnNames.length) {
			int optInd = optColumnIndexes[col - columnNames.length];
			return optInd == 0 ? trackTableModel.getBpGenesValues(row) : trackTableModel.getValueAt(row, optInd - 1);
		}
		CallDetails cd = details.get(row);
		String name = columnNames[col];
		if (INCLUDE.equals(name)) return included[row];
		if (REGION.equals(name)) return cd.region;
		if (EVENT.equals(name)) return cd.strValue();
		if (LENGTH.equals(name)) return (long) cd.region.length();
		if (MIN_REGION.equals(name)) return cd.minRegion;
		if (MAX_REGION.equals(name)) return cd.maxRegion;
		if (MEDIAN.equals(name)) return cd.medianProbeValue;
		if (HETER.equals(name)) return cd.heterFreq;
		if (PROBES.equals(name)) return cd.probeCount;
		if (CNV_OVERLAP.equals(name)) return cd.overlappingCNVPrcnt;
		// A NaN p-value becomes null so the cell shows empty.
		if (PVALUE.equals(name)) return Double.isNaN(cd.pvalue) ? null : cd.pvalue;
		if (CLASSIFICATION.equals(name)) return cd.classification();
		return cd.notes();
	}

	public boolean isCellEditable(int row, int col) {
		if (col >= columnNames.length) {
			return false;
		}
		String name = columnNames[col];
		return INCLUDE.equals(name) || CLASSIFICATION.equals(name) || NOTES.equals(name);
	}

	public void setValueAt(Object value, int row, int col) {
		// Dispatches on the column's name. Optional columns match none of the three names, so
		// writes to them change nothing.
		String name = getColumnName(col);
		CallDetails cd = details.get(row);
		if (INCLUDE.equals(name)) {
			// Any value other than Boolean.TRUE, including null, clears the row's inclusion.
			included[row] = Boolean.TRUE.equals(value);
			fireTableCellUpdated(row, col);
			fireSelectionChanged();
		} else if (CLASSIFICATION.equals(name)) {
			// Null is stored as an empty string, which getNotes treats as having no
			// classification.
			cd.callExtras.setClassification(value == null ? "" : value.toString());
			fireTableCellUpdated(row, col);
		} else if (NOTES.equals(name)) {
			cd.callExtras.setNotes(value == null ? "" : value.toString());
			fireTableCellUpdated(row, col);
		}
	}

	public int getProbeCnt(int row) {
		return details.get(row).probeCount;
	}

	public String getRegionEvent(int row) {
		return details.get(row).strValue();
	}

	public boolean isCopyNumber(int row) {
		return details.get(row).cN;
	}

	public boolean isGain(int row) {
		return details.get(row).gain;
	}

	/**
	 * Finds the row of the region among the copy-number calls ("cn") or the allelic calls (any
	 * other event type); -1 when there is none.
	 */
	public int findRowIndex(ChromosomeRegion region, String eventType) {
		// Any event type other than "cn" in any case, including null, searches the allelic calls.
		boolean cN = "cn".equalsIgnoreCase(eventType);
		for (int i = 0; i < details.size(); i++) {
			CallDetails cd = details.get(i);
			// Returns the first matching row, so a duplicate region of the same type later in the
			// list is never found.
			if (cd.cN == cN && cd.region.equals(region)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Makes exactly the given rows the included ones.
	 */
	public void setSelectedIndexes(int[] rows) {
		// Every row is cleared first, so rows left out of the array become excluded. An index
		// outside the row range throws.
		Arrays.fill(included, false);
		for (int row : rows) {
			included[row] = true;
		}
		// A full data change is fired because any number of Include cells may have flipped.
		fireTableDataChanged();
		fireSelectionChanged();
	}

	/**
	 * The included copy-number calls and the included allelic calls, each sorted by region.
	 */
	public Pair<ValuedRegionList<Integer>, ValuedRegionList<Integer>> getSelectedCalls() {
		List<ValuedRegion<Integer>> cn = new ArrayList<ValuedRegion<Integer>>();
		List<ValuedRegion<Integer>> snp = new ArrayList<ValuedRegion<Integer>>();
		for (int i = 0; i < details.size(); i++) {
			if (included[i]) {
				CallDetails cd = details.get(i);
				(cd.cN ? cn : snp).add(ValuedRegions.create(cd.region, cd.value));
			}
		}
		return Pair.create(sortedList(cn), sortedList(snp));
	}

	/**
	 * The notes and classifications of the calls that carry any, copy-number first.
	 */
	public Pair<ValuedRegionList<CallInfo>, ValuedRegionList<CallInfo>> getNotes() {
		List<ValuedRegion<CallInfo>> cn = new ArrayList<ValuedRegion<CallInfo>>();
		List<ValuedRegion<CallInfo>> snp = new ArrayList<ValuedRegion<CallInfo>>();
		for (CallDetails cd : details) {
			// A call counts when either its notes or its classification is non-empty.
			if (!isEmpty(cd.notes()) || !isEmpty(cd.classification())) {
				(cd.cN ? cn : snp).add(ValuedRegions.<CallInfo>create(cd.region, cd.callExtras));
			}
		}
		return Pair.create(sortedList(cn), sortedList(snp));
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	@SuppressWarnings("unchecked")
	private static <T> ValuedRegionList<T> sortedList(List<ValuedRegion<T>> regions) {
		// Sorts the given list in place before wrapping it.
		Collections.sort(regions, ValuedRegions.RegionComparator);
		return ValuedRegionLists.create(regions);
	}

	public void addChangeListener(ChangeListener l) {
		changeListeners.add(ChangeListener.class, l);
	}

	private void fireSelectionChanged() {
		ChangeEvent e = new ChangeEvent(this);
		// Listeners are read into an array first, so a listener may register another one while
		// being notified.
		for (ChangeListener l : changeListeners.getListeners(ChangeListener.class)) {
			l.stateChanged(e);
		}
	}

	// VisibilityClient
	public void setVisibilityModel(ColumnVisibilityModel visModel) {
		this.visModel = visModel;
		// The base-pair genes column is mapping index 0, so it is added before the track sections.
		visModel.addSection(Collections.singletonList(TrackViewTableModel.BP_GENES_COL), null, (byte) 1);
		trackTableModel.fillVisibilityModel(visModel);
	}

	public ColumnVisibilityModel getVisibilityModel() {
		return visModel;
	}

	public void fillOptionalColumns() {
		// Needs setVisibilityModel to have been called first; otherwise visModel is null.
		trackTableModel.fillOptionalColumns(visModel);
	}

	public void switchState() {
		// Rebuilds the mapping from the current visibility state and fires a structure change,
		// since the column count may differ.
		optColumnIndexes = visModel.buildColumnMapping();
		fireTableStructureChanged();
	}
}

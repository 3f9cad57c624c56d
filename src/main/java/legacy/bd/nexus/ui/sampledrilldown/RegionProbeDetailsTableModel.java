package legacy.bd.nexus.ui.sampledrilldown;

import javax.swing.table.AbstractTableModel;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.SingleSampleDrillDownModel;

/**
 * The probes lying in one call's region: the copy-number probes of a copy-number call, or the SNP
 * probes of an allelic call, one row each.
 */
public class RegionProbeDetailsTableModel extends AbstractTableModel {
	private static final String[] COLUMNS = {"Probe Region", "Start", "End", "Value", "Array"};

	private final ValuedRegionList<ChannelVal> probes;

	/**
	 * The rows are the probes read from the model; probeCnt is the count the calls table showed.
	 */
	public RegionProbeDetailsTableModel(SingleSampleDrillDownModel ddModel, ChromosomeRegion region, int probeCnt, boolean isCopyNumber) {
		// A copy-number call lists the copy-number probes, and an allelic call lists the SNP
		// probes.
		ValuedGenome<ChannelVal> genome = isCopyNumber ? ddModel.probes : ddModel.snps;
		ValuedRegionList<ChannelVal> chrProbes = genome == null ? null : genome.get(region.chromosome());
		// A missing genome or chromosome gives an empty table rather than null.
		probes = chrProbes == null ? ValuedRegionLists.<ChannelVal>createEmpty()
				: chrProbes.getOverlapping(region.start(), region.end());
	}

	public int getRowCount() {
		return probes.size();
	}

	public int getColumnCount() {
		return COLUMNS.length;
	}

	public String getColumnName(int col) {
		return COLUMNS[col];
	}

	public Class<?> getColumnClass(int col) {
		switch (col) {
		case 0: return ChromosomeRegion.class;
		case 1: case 2: return Long.class;
		case 3: return Double.class;
		default: return Integer.class;
		}
	}

	public Object getValueAt(int row, int col) {
		ValuedRegion<ChannelVal> vr = probes.get(row);
		switch (col) {
		case 0: return vr.getRegion();
		// Start and end are widened to long to match the Long class declared for these columns.
		case 1: return (long) vr.start();
		case 2: return (long) vr.end();
		case 3: return vr.getValue().val;
		// The Array column shows the probe's channel.
		default: return vr.getValue().channel;
		}
	}
}

/*
 * Reads probe ids, two channel amplitudes and a flag column from a value file, keeping only rows
 * with a non-empty id and numeric amplitudes. removeFlaggedSpots then drops flagged rows across
 * all three arrays together. The surviving ids and two channels are returned to the
 * TwoChannelSingleChannelLoader superclass, whose constructor receives the background correction,
 * flag remover and normalization.
 */
package legacy.bd.nexus.io.probeloader;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.nexcommon.operations.BackgroundCorrection;
import legacy.bd.nexcommon.operations.Normalization;
import legacy.bd.nexcommon.operations.RemoveFlaggedSpots;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.io.BluefuseKeyValueStream;
import legacy.bd.nexus.process.SingleChannelLoader;
import legacy.bd.util.Fun;
import legacy.bd.util.Lists;
import legacy.bd.util.StringUtil;
import legacy.bd.util.Triple;

/**
 * Loads a value file from a BlueFuse array.
 *
 */
public class BlueFuseSingleChannelLoader extends TwoChannelSingleChannelLoader {

	private static final String FLAG = "FLAG";
	private static final String CH1 = "AMPCH1";
	private static final String CH2 = "AMPCH2";

	/**
	 * The caller names the column that holds probe ids; it takes part in the equivalence check.
	 */
	private String probeIdCol;

	public BlueFuseSingleChannelLoader(String probeIdColumn, BackgroundCorrection bc, 
			RemoveFlaggedSpots rfs, Normalization<ChromosomeRegion[]> norm) {
		super(bc, rfs, norm);
		probeIdCol = probeIdColumn;
	}

	/**
	 * Besides the superclass's basicallyEquivalent check, two loaders must also name the same
	 * probe id column.
	 */
	public boolean equivalent(SingleChannelLoader loader) {
		if(!(loader instanceof BlueFuseSingleChannelLoader) || !basicallyEquivalent(loader))
			return false;
		BlueFuseSingleChannelLoader cl = (BlueFuseSingleChannelLoader)loader;
		return probeIdCol.equals(cl.probeIdCol);
	}
	
	protected Triple<String[], double[], double[]> getValues(Sample sample, String info) {
		// Only these four columns are read from the file.
		HashSet<String> requiredColumns = new HashSet<String>();
		requiredColumns.add(probeIdCol);
		requiredColumns.add(CH1);
		requiredColumns.add(CH2);
		requiredColumns.add(FLAG);
		
		BluefuseKeyValueStream stream = new BluefuseKeyValueStream(ProbeLoaderHelpter.getFile(sample, info));
		// validFilter drops invalid rows before any array is built, so the channel columns hold
		// only numeric strings when they are converted to doubles.
		Map<String, List<String>> columns = stream.readStream(requiredColumns, validFilter());
		
		String[] ids = columns.get(probeIdCol).toArray(new String[0]);
		// The id, flag and channel arrays come from the same filtered rows, so they line up index
		// by index.
		Triple<String[], double[], double[]> rfsResult = removeFlaggedSpots.execute(ids, columns.get(FLAG).toArray(new String[0]), 
				Lists.stringToDoubleArray(columns.get(CH1)), Lists.stringToDoubleArray(columns.get(CH2)));
		
		// Reads the ratio only after execute has run on this sample's data.
		sample.extraInfo().setDiscardedPercent(removeFlaggedSpots.getUnflaggedRatio());
		
		return Triple.create(rfsResult.first, rfsResult.second, rfsResult.third);
	}
	
	private Fun<Map<String, String>, Boolean> validFilter() {
		return new Fun<Map<String, String>, Boolean>() {
			public Boolean eval(Map<String, String> val) {
				// A row is kept only if its probe id is not the empty string and both channel
				// cells are numeric.
				return !val.get(probeIdCol).equals("") && StringUtil.isNum(val.get(CH1)) && StringUtil.isNum(val.get(CH2));
			}
		};
	}
	
	@Override
	protected String getProbeMappingRegionFailureMessage() {
		return "Check BlueFuse Probe Id settings. This must match the column\n" +
				"header name either ID or NAME that contains the probe ids\n" +
				"in the BlueFuse array data. If this matched then no probes\n" +
				"were mapped into regions. Corrupted data file";
	}

	//can the value be loaded from the file source
	public boolean sourceExists(Sample sample, String info) {
		return ProbeLoaderHelpter.getFile(sample, info).exists();
	}

}

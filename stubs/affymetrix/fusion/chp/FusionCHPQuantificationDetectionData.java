/*
 * A small stand-in for the outside array-file reader library, written from the project's callers.
 */
package affymetrix.fusion.chp;

import affymetrix.calvin.data.GenericData;
import affymetrix.calvin.data.ProbeSetQuantificationDetectionData;
import affymetrix.calvin.exception.UnsignedOutOfLimitsException;

import java.io.IOException;

/**
 * A CHP file of data type affymetrix-quantification-detection-analysis: its first data set has one row per probe set,
 * the probe set name (or int id) in the first column and the quantification in the second.
 */
public class FusionCHPQuantificationDetectionData extends FusionCHPData
{
	private final GenericData.DataSet entries;

	private FusionCHPQuantificationDetectionData(String fileName, GenericData data)
	{
		super(fileName, data);
		entries = data.getDataSet(0);
	}

	public static void registerReader()
	{
		FusionCHPDataReg.register("affymetrix-quantification-detection-analysis", FusionCHPQuantificationDetectionData::new);
	}

	public static FusionCHPQuantificationDetectionData fromBase(FusionCHPData chp)
	{
		return chp instanceof FusionCHPQuantificationDetectionData ? (FusionCHPQuantificationDetectionData) chp : null;
	}

	public int getEntryCount()
	{
		return entries == null ? 0 : entries.getRowCount();
	}

	public ProbeSetQuantificationDetectionData getQuantificationDetectionEntry(int index) throws IOException, UnsignedOutOfLimitsException
	{
		// Reads only the name and the quantification; the library's entry also carries the
		// detection p-value.
		return new ProbeSetQuantificationDetectionData(String.valueOf(entries.getValue(index, 0)), entries.getFloat(index, 1));
	}
}

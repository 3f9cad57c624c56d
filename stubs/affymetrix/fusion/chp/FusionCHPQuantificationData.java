/*
 * A small stand-in for the outside array-file reader library, written from the project's callers.
 */
package affymetrix.fusion.chp;

import affymetrix.calvin.data.GenericData;
import affymetrix.calvin.data.ProbeSetQuantificationData;
import affymetrix.calvin.exception.UnsignedOutOfLimitsException;

import java.io.IOException;

/**
 * A CHP file of data type affymetrix-quantification-analysis: its first data set has one row per probe set,
 * the probe set name (or int id) in the first column and the quantification in the second.
 */
public class FusionCHPQuantificationData extends FusionCHPData
{
	private final GenericData.DataSet entries;

	private FusionCHPQuantificationData(String fileName, GenericData data)
	{
		super(fileName, data);
		entries = data.getDataSet(0);
	}

	public static void registerReader()
	{
		FusionCHPDataReg.register("affymetrix-quantification-analysis", FusionCHPQuantificationData::new);
	}

	public static FusionCHPQuantificationData fromBase(FusionCHPData chp)
	{
		return chp instanceof FusionCHPQuantificationData ? (FusionCHPQuantificationData) chp : null;
	}

	public int getEntryCount()
	{
		return entries == null ? 0 : entries.getRowCount();
	}

	public ProbeSetQuantificationData getQuantificationEntry(int index) throws IOException, UnsignedOutOfLimitsException
	{
		return new ProbeSetQuantificationData(String.valueOf(entries.getValue(index, 0)), entries.getFloat(index, 1));
	}
}

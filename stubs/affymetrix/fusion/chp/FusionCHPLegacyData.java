/*
 * A small stand-in for the outside array-file reader library, written from the project's callers.
 */
package affymetrix.fusion.chp;

import affymetrix.calvin.data.GenericData;
import affymetrix.calvin.exception.UnsignedOutOfLimitsException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * An expression, genotyping, resequencing or universal CHP file of the generic format: one row
 * per probe set in its first data set, with the columns Signal and Detection (expression) or
 * Call (genotyping).
 */
public class FusionCHPLegacyData extends FusionCHPData
{
	/** Data type identifiers, in the order of the assay types. */
	private static final List<String> TYPES = Arrays.asList(
		"affymetrix-expression-probeset-analysis", "affymetrix-genotyping-probeset-analysis",
		"affymetrix-resequencing-probeset-analysis", "affymetrix-universal-probeset-analysis");

	private final GenericData.DataSet results;
	private final FusionCHPHeader header;

	private FusionCHPLegacyData(String fileName, GenericData data)
	{
		super(fileName, data);
		results = data.getDataSet(0);
		header = new FusionCHPHeader(TYPES.indexOf(data.getDataTypeId()), results == null ? 0 : results.getRowCount());
	}

	public static void registerReader()
	{
		for (String type: TYPES)
			FusionCHPDataReg.register(type, FusionCHPLegacyData::new);
	}

	public static FusionCHPLegacyData fromBase(FusionCHPData chp)
	{
		return chp instanceof FusionCHPLegacyData ? (FusionCHPLegacyData) chp : null;
	}

	public FusionCHPHeader getHeader()
	{
		return header;
	}

	public void getExpressionResults(int index, FusionExpressionProbeSetResults result)
		throws IOException, UnsignedOutOfLimitsException
	{
		result.signal = results.getFloat(index, column("Signal"));
		result.detection = ((Number) results.getValue(index, column("Detection"))).intValue();
	}

	public void getGenotypingResults(int index, FusionGenotypeProbeSetResults result)
		throws IOException, UnsignedOutOfLimitsException
	{
		result.alleleCall = ((Number) results.getValue(index, column("Call"))).byteValue();
	}

	private int column(String name) throws IOException
	{
		int col = results.findColumn(name);
		if (col < 0)
			throw new IOException("No column " + name + " in CHP file " + getFileName());
		return col;
	}
}

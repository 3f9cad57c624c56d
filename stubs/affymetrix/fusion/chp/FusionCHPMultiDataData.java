/*
 * A small stand-in for the outside array-file reader library, written from the project's callers.
 */
package affymetrix.fusion.chp;

import affymetrix.calvin.data.CHPMultiDataData;
import affymetrix.calvin.data.GenericData;
import affymetrix.calvin.data.ProbeSetMultiDataGenotypeData;
import affymetrix.calvin.exception.UnsignedOutOfLimitsException;
import affymetrix.calvin.parameter.ParameterNameValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A CHP file of data type affymetrix-multi-data-type-analysis. The genotype entries are the rows
 * of the data set "Genotype": probe set name, call, confidence, then metric columns such as
 * "Signal A" and "Signal B".
 */
public class FusionCHPMultiDataData extends FusionCHPData
{
	/** Name, call and confidence come before the metric columns. */
	private static final int GENOTYPE_COLUMNS = 3;

	private FusionCHPMultiDataData(String fileName, GenericData data)
	{
		super(fileName, data);
	}

	public static void registerReader()
	{
		FusionCHPDataReg.register("affymetrix-multi-data-type-analysis", FusionCHPMultiDataData::new);
	}

	public static FusionCHPMultiDataData fromBase(FusionCHPData chp)
	{
		return chp instanceof FusionCHPMultiDataData ? (FusionCHPMultiDataData) chp : null;
	}

	public int getEntryCount(CHPMultiDataData.MultiDataType type)
	{
		GenericData.DataSet set = dataSet(type);
		return set == null ? 0 : set.getRowCount();
	}

	public int getNumMetricColumns(CHPMultiDataData.MultiDataType type)
	{
		GenericData.DataSet set = dataSet(type);
		return set == null ? 0 : set.getColumnCount() - GENOTYPE_COLUMNS;
	}

	public String getMetricColumnName(CHPMultiDataData.MultiDataType type, int index)
	{
		return dataSet(type).getColumnName(GENOTYPE_COLUMNS + index);
	}

	public ProbeSetMultiDataGenotypeData getGenotypeEntry(CHPMultiDataData.MultiDataType type, int index)
		throws IOException, UnsignedOutOfLimitsException
	{
		GenericData.DataSet set = dataSet(type);
		List<ParameterNameValue> metrics = new ArrayList<ParameterNameValue>();
		for (int col = GENOTYPE_COLUMNS; col < set.getColumnCount(); col++)
			metrics.add(new ParameterNameValue(set.getColumnName(col), set.getValue(index, col), set.getColumnMimeType(col)));
		return new ProbeSetMultiDataGenotypeData(String.valueOf(set.getValue(index, 0)),
			((Number) set.getValue(index, 1)).byteValue(), metrics);
	}

	private GenericData.DataSet dataSet(CHPMultiDataData.MultiDataType type)
	{
		return data.findDataSet(type.name().replace("MultiDataType", ""));
	}
}

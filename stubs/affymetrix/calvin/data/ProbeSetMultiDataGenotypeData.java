/*
 * A small stand-in for the outside array-file reader library, written from the project's callers.
 */
package affymetrix.calvin.data;

import affymetrix.calvin.parameter.ParameterNameValue;

import java.util.List;

/** One genotype entry of a multi-data CHP file: probe set name, call and the extra metric columns. */
public class ProbeSetMultiDataGenotypeData
{
	private final String name;
	private final byte call;
	private final List<ParameterNameValue> metrics;

	public ProbeSetMultiDataGenotypeData(String name, byte call, List<ParameterNameValue> metrics)
	{
		this.name = name;
		this.call = call;
		this.metrics = metrics;
	}

	public String getName()
	{
		return name;
	}

	public byte getCall()
	{
		return call;
	}

	public List<ParameterNameValue> getMetrics()
	{
		return metrics;
	}
}

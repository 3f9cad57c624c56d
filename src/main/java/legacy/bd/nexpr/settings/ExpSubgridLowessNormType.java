/*
 * Offers a two-channel normalization named Subgrid Lowess with one Smoothing parameter (default
 * 0.2). Each getOperation call builds a new ExpSubgridLowessNorm from that parameter's current
 * value.
 */
package legacy.bd.nexpr.settings;

import legacy.bd.nexcommon.settings.AbstractOperationType;
import legacy.bd.nexpr.operations.ExpSubgridLowessNorm;
import legacy.bd.nexpr.operations.TwoChannelExpNormalization;

public class ExpSubgridLowessNormType
	extends AbstractOperationType<TwoChannelExpNormalization>
{
	public ExpSubgridLowessNormType()
	{
		super("Subgrid Lowess");
		addParamValue("Smoothing", 0.2);
	}

	public TwoChannelExpNormalization getOperation()
	{
		return new ExpSubgridLowessNorm(getDoubleValue("Smoothing"));
	}
}

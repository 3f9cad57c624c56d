/*
 * Offers a two-channel normalization named Lowess with one Smoothing parameter (default 0.2). Each
 * getOperation call builds a new ExpLowessNorm from that parameter's current value.
 */
package legacy.bd.nexpr.settings;

import legacy.bd.nexcommon.settings.AbstractOperationType;
import legacy.bd.nexpr.operations.ExpLowessNorm;
import legacy.bd.nexpr.operations.TwoChannelExpNormalization;

public class ExpLowessNormType
	extends AbstractOperationType<TwoChannelExpNormalization>
{

	public ExpLowessNormType()
	{
		super("Lowess");
		addParamValue("Smoothing", 0.2);
	}

	public TwoChannelExpNormalization getOperation()
	{
		return new ExpLowessNorm(getDoubleValue("Smoothing"));
	}
}

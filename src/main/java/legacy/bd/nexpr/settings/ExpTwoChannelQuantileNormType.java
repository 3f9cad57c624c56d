/*
 * Offers quantile normalization for two-channel data with no parameters. The class is
 * package-private, so only code in this package can list it as a choice.
 */
package legacy.bd.nexpr.settings;

import legacy.bd.nexcommon.settings.AbstractOperationType;
import legacy.bd.nexpr.operations.TwoChannelExpNormalization;
import legacy.bd.nexpr.process.QuantileNormalization;

class ExpTwoChannelQuantileNormType
	extends AbstractOperationType<TwoChannelExpNormalization>
{

	public ExpTwoChannelQuantileNormType()
	{
		super("Quantile Normalization");
	}

	public TwoChannelExpNormalization getOperation()
	{
		return new QuantileNormalization();
	}

}

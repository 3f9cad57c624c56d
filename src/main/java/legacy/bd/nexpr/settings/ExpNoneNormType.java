/*
 * Offers a two-channel normalization choice named None that has no parameters. Each getOperation
 * call returns a new ExpNoneNorm.
 */
package legacy.bd.nexpr.settings;

import legacy.bd.nexcommon.settings.AbstractOperationType;
import legacy.bd.nexpr.operations.ExpNoneNorm;
import legacy.bd.nexpr.operations.TwoChannelExpNormalization;

public class ExpNoneNormType
	extends AbstractOperationType<TwoChannelExpNormalization>
{

	public ExpNoneNormType()
	{
		super("None");
	}

	@Override
	public TwoChannelExpNormalization getOperation()
	{
		return new ExpNoneNorm();
	}
}

/*
 * Offers a replicate-combining choice named Median that has no parameters. Each getOperation call
 * returns a new ExpCombineReplicatesByMedian.
 */
package legacy.bd.nexpr.settings;

import legacy.bd.nexcommon.operations.CombineReplicates;
import legacy.bd.nexcommon.settings.AbstractOperationType;
import legacy.bd.nexpr.operations.ExpCombineReplicatesByMedian;

public class ExpMedianCombineReplicatesType
	extends AbstractOperationType<CombineReplicates>
{

	public ExpMedianCombineReplicatesType()
	{
		super("Median");
	}

	public CombineReplicates getOperation()
	{
		return new ExpCombineReplicatesByMedian();
	}
}

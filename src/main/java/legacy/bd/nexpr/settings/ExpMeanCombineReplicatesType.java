/*
 * Offers a replicate-combining choice named Mean that has no parameters. Each getOperation call
 * returns a new ExpCombineReplicatesByMean.
 */
package legacy.bd.nexpr.settings;

import legacy.bd.nexcommon.operations.CombineReplicates;
import legacy.bd.nexcommon.settings.AbstractOperationType;
import legacy.bd.nexpr.operations.ExpCombineReplicatesByMean;

public class ExpMeanCombineReplicatesType
	extends AbstractOperationType<CombineReplicates>
{

	public ExpMeanCombineReplicatesType()
	{
		super("Mean");
	}

	public CombineReplicates getOperation()
	{
		return new ExpCombineReplicatesByMean();
	}
}

/*
 * Offers a replicate-combining choice named None. Each getOperation call returns a new
 * ExpNoCombineReplicates.
 */
package legacy.bd.nexpr.settings;

import legacy.bd.nexcommon.operations.CombineReplicates;
import legacy.bd.nexcommon.settings.AbstractOperationType;
import legacy.bd.nexpr.operations.ExpNoCombineReplicates;

public class ExpNoCombineReplicatesType
	extends AbstractOperationType<CombineReplicates>
{

	public ExpNoCombineReplicatesType()
	{
		super("None");
	}

	public CombineReplicates getOperation()
	{
		return new ExpNoCombineReplicates();
	}

}

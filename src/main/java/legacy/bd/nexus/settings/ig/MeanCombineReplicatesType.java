/*
 * Setting for combining replicates by their mean. It has no parameters, and each getOperation call
 * returns a new CombineReplicatesByMean.
 */
package legacy.bd.nexus.settings.ig;

import legacy.bd.nexcommon.settings.AbstractOperationType;
import legacy.bd.nexus.operations.CNCombineReplicates;
import legacy.bd.nexus.operations.CombineReplicatesByMean;

public class MeanCombineReplicatesType
	extends AbstractOperationType<CNCombineReplicates>
{
	public MeanCombineReplicatesType(String name)
	{
		super(name);
	}

	public CNCombineReplicates getOperation()
	{
		return new CombineReplicatesByMean();
	}
}

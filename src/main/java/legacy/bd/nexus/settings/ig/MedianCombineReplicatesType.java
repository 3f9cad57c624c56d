/*
 * Setting for combining replicates by their median. It has no parameters, and each getOperation
 * call returns a new CombineReplicatesByMedian.
 */
package legacy.bd.nexus.settings.ig;

import legacy.bd.nexcommon.settings.AbstractOperationType;
import legacy.bd.nexus.operations.CNCombineReplicates;
import legacy.bd.nexus.operations.CombineReplicatesByMedian;

public class MedianCombineReplicatesType
	extends AbstractOperationType<CNCombineReplicates>
{
	public MedianCombineReplicatesType(String name)
	{
		super(name);
	}

	public CNCombineReplicates getOperation()
	{
		return new CombineReplicatesByMedian();
	}
}

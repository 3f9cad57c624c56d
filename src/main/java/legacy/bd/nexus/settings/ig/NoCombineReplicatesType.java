/*
 * Replicate-combining setting named "None" that leaves replicates separate. Each getOperation call
 * returns a new NoCombineReplicates, and OPNAME exposes the name publicly.
 */
package legacy.bd.nexus.settings.ig;

import legacy.bd.nexcommon.settings.AbstractOperationType;
import legacy.bd.nexus.operations.CNCombineReplicates;
import legacy.bd.nexus.operations.NoCombineReplicates;

public class NoCombineReplicatesType
	extends AbstractOperationType<CNCombineReplicates>
{
	public static final String OPNAME = "None";

	public NoCombineReplicatesType()
	{
		super(OPNAME);
	}

	public CNCombineReplicates getOperation()
	{
		return new NoCombineReplicates();
	}
}

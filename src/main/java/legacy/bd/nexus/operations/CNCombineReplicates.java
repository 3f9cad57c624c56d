package legacy.bd.nexus.operations;

import legacy.bd.nexcommon.operations.CombineReplicates;
import legacy.bd.nexus.process.SingleChannel;

/** An operation that manipulates data replicates.
 */

public interface CNCombineReplicates extends CombineReplicates {
    /**
     * Returns a channel whose replicate regions have been merged.
     */
    public SingleChannel combineReplicates(SingleChannel ch);
}

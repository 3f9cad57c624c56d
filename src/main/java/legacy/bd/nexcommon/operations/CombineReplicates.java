package legacy.bd.nexcommon.operations;

import legacy.bd.util.Pair;

/**
 * Interface for combining replicates
 */
public interface CombineReplicates
{
    /**
     * Combine replicates with same probe.
     *
     * @return A pair of array strings(probe-names) and double (perform operation indicated by derived class).
     */
     Pair<String[],double[]> combineReplicates( String[] probes, double[] values );
}

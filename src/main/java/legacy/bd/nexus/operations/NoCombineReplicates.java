package legacy.bd.nexus.operations;

import legacy.bd.nexus.process.SingleChannel;
import legacy.bd.util.Pair;

/** The simplest case - we don't combine replicates at all.
 *  Save a bit of memory by just passing through the data
 */
public class NoCombineReplicates implements CNCombineReplicates {

    /**
     * Passes arrays through as they are, without copying.
     */
    public Pair<String[],double[]> combineReplicates(String[] probes,double[] values) {
        return Pair.create(probes,values);
    }

    /**
     * Returns the same instance, so callers share the input data.
     */
    public SingleChannel combineReplicates(SingleChannel ch) {
        return ch;
    }

    public boolean equals(Object obj) {
        return obj instanceof NoCombineReplicates;
    }

    public int hashCode() {
        return 383928133;
    }
}

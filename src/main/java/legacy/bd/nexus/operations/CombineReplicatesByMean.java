/*
 * Supplies the arithmetic mean of each region's replicate values to the shared combining logic.
 * All instances are equal and share one hash code.
 */
package legacy.bd.nexus.operations;

import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Descriptive;

/** Combines replicates by taking their mean.
 */

public class CombineReplicatesByMean extends AbstractCNCombineReplicates {

    public CombineReplicatesByMean() {}

    protected double computeOperation(DoubleArrayList dVals) {
        // Example: replicates 1.0, 2.0 and 6.0 give 3.0.
        return Descriptive.mean(dVals);
    }

    public boolean equals(Object obj) {
        return obj instanceof CombineReplicatesByMean;
    }

    public int hashCode() {
        return 0;
    }

}

/*
 * Supplies the median of each region's replicate values to the shared combining logic. All
 * instances are equal and share one hash code.
 */
package legacy.bd.nexus.operations;

import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Descriptive;

/** The most typical case of combining replicates - taking their median.
 */

public class CombineReplicatesByMedian extends AbstractCNCombineReplicates {

    public CombineReplicatesByMedian() {}

    protected double computeOperation(DoubleArrayList dVals) {
        // Colt's Descriptive.median expects a sorted list, so the list is sorted in place first.
        // Example: 5, 1, 3 sorts to 1, 3, 5, giving 3.
        dVals.sort();
        return Descriptive.median(dVals);
    }

    public boolean equals(Object obj) {
        return obj instanceof CombineReplicatesByMedian;
    }

    public int hashCode() {
        return 0;
    }

}

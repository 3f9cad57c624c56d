/*
 * Combines replicate values by taking the mean of the list given to computeOperation, which
 * overrides the AbstractCombineReplicates hook; any two instances are equal and share hash 3.
 */
package legacy.bd.nexpr.operations;

import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Descriptive;

import legacy.bd.nexcommon.operations.AbstractCombineReplicates;

public class ExpCombineReplicatesByMean extends AbstractCombineReplicates {
	protected double computeOperation(DoubleArrayList dVals) {
		return Descriptive.mean(dVals);
	}

	public boolean equals(Object obj) {
		return obj instanceof ExpCombineReplicatesByMean;
	}

	public int hashCode() {
		int hash = 3;
		return hash;
	}
}

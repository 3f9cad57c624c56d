/*
 * Combines replicate values by taking the median of the list given to computeOperation; any two
 * instances are equal and share hash 4.
 */
package legacy.bd.nexpr.operations;

import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Descriptive;

import legacy.bd.nexcommon.operations.AbstractCombineReplicates;

public class ExpCombineReplicatesByMedian extends AbstractCombineReplicates {
	protected double computeOperation(DoubleArrayList dVals) {
		// Colt's Descriptive.median expects sorted data, so the list is sorted in place first.
		dVals.sort();
		return Descriptive.median(dVals);
	}

	public boolean equals(Object obj) {
		return obj instanceof ExpCombineReplicatesByMedian;
	}

	public int hashCode() {
		int hash = 4;
		return hash;
	}
}

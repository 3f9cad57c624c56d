/*
 * A no-op replicate combination: combineReplicates returns the given probe and value arrays
 * unchanged in a new pair, and any two instances are equal.
 */
package legacy.bd.nexpr.operations;

import legacy.bd.nexcommon.operations.CombineReplicates;
import legacy.bd.util.Pair;

public class ExpNoCombineReplicates implements CombineReplicates {
	public Pair<String[], double[]> combineReplicates(String[] probes, double[] values) {
		return Pair.create(probes, values);
	}

	public boolean equals(Object obj) {
		return obj instanceof ExpNoCombineReplicates;
	}

	public int hashCode() {
		int hash = 5;
		return hash;
	}
}

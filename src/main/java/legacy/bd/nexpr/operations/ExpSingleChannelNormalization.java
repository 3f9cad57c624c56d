/*
 * Normalizes one channel's values and returns them paired with their probe identifiers.
 */
package legacy.bd.nexpr.operations;

import legacy.bd.util.Pair;

public interface ExpSingleChannelNormalization extends ExpNormalization {
	Pair<String[], double[]> normalize(String[] probes, double[] expValues);
}

/*
 * Scales values so that the chosen percentile of the non-NaN values becomes 1. Single channels use
 * normalize, and two channels normalize experiment and control separately, each against its own
 * percentile. Equality and hash depend on the percent, and it is not a global normalization.
 */
package legacy.bd.nexpr.operations;

import java.util.Arrays;
import java.util.List;

import legacy.bd.framework.Progress;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.util.Pair;

public class PercentileNormalization implements ExpSingleChannelNormalization,
		TwoChannelExpNormalization {

	private double percent;

	public PercentileNormalization(double pc) {
		percent = pc;
	}

	public boolean equals(Object obj) {
		return (obj instanceof PercentileNormalization)
				&& ((PercentileNormalization) obj).percent == percent;
	}

	public int hashCode() {
		// Truncates percent*10, so 0.5 and 0.55 share hash 5 while equals still tells them apart.
		return (int) (percent * 10);
	}

	/**
	 * Divides every value by the value at the given percentile of the non-NaN values. For example,
	 * with 10 values and percent 0.5, the divisor is sorted[5]. The array is changed in place, and
	 * percent 1.0 uses the largest value.
	 */
	public Pair<String[], double[]> normalize(String[] probes, double[] expValues) {
		int notNaNCnt = 0;
		for (int i = 0; i < expValues.length; i++) {
			if (!Double.isNaN(expValues[i])) {
				notNaNCnt++;
			}
		}

		// An empty array, or one holding only NaN, is returned unchanged.
		if (notNaNCnt != 0) {
			double[] notNaNs = new double[notNaNCnt];
			int nnInd = 0;
			for (int i = 0; i < expValues.length; i++) {
				if (!Double.isNaN(expValues[i])) {
					notNaNs[nnInd++] = expValues[i];
				}
			}

			Arrays.sort(notNaNs);
			// Example: with 3 values and percent 0.9 the index is (int)2.7 = 2, the largest value;
			// the min caps the index at the last element.
			double divideBy = notNaNs[Math.min((int) (percent * notNaNCnt), notNaNCnt - 1)];

			for (int i = 0; i < expValues.length; i++) {
				// NaN entries stay NaN; a divisor of 0 turns the other entries into infinities or
				// NaN.
				expValues[i] = expValues[i] / divideBy;
			}
		}
		return new Pair<String[], double[]>(probes, expValues);
	}

	public Pair<double[], double[]> execute(String[] probes, double[] experiment,
			double[] control) {
		// Both input arrays are changed in place.
		Pair<String[], double[]> expResult = normalize(probes, experiment);
		Pair<String[], double[]> ctrlResult = normalize(probes, control);

		return Pair.create(expResult.second, ctrlResult.second);
	}

	@Override
	public boolean isGlobal() {
		return false;
	}

	@Override
	public void globalNormalize(List<ExpArray> arrays, Progress progress) {
		throw new UnsupportedOperationException();
	}
}

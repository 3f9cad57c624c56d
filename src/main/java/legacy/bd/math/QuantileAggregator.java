package legacy.bd.math;

import java.util.Arrays;

/**
 * Quantile normalisation. Each added sample is reduced to its values at a fixed number of evenly
 * spaced quantiles, and the profile is the mean of those quantile values over all samples. reshape
 * then maps each value of a sample to the profile value at the same quantile. Non-finite values
 * are left out of the quantiles and left as they are.
 */
public class QuantileAggregator {
	/**
	 * sums[q] adds up each sample's value at quantile q; count is the number of samples added.
	 */
	private final double[] sums;
	private int count = 0;

	/**
	 * @param profileCount number of quantiles in the profile
	 */
	public QuantileAggregator(int profileCount) {
		sums = new double[profileCount];
	}

	public void add(float[] values) {
		float[] sorted = sortedFinite(values);
		// A sample with no finite value is ignored and not counted.
		if (sorted.length == 0)
			return;
		for (int q = 0; q < sums.length; q++)
			sums[q] += interpolate(sorted, position(q, sums.length, sorted.length));
		count++;
	}

	/**
	 * @return the mean quantile values of all samples added, in ascending order
	 */
	public float[] extractProfile() {
		float[] result = new float[sums.length];
		for (int q = 0; q < sums.length; q++)
			result[q] = (float) (sums[q] / count);
		return result;
	}

	/**
	 * Replaces each value in place with the profile value at its quantile among all the values.
	 */
	public static void reshape(float[] profile, float[] values) {
		reshape(profile, values, sortedFinite(values));
	}

	/**
	 * Replaces each value in place with the profile value at its quantile among the values at the
	 * given indexes only; values outside the subset are placed among the subset by interpolation.
	 */
	public static void reshapeBasedOnSubset(float[] profile, float[] values, int[] subset) {
		// Values at repeated indexes count once per repeat.
		float[] ref = new float[subset.length];
		for (int i = 0; i < subset.length; i++)
			ref[i] = values[subset[i]];
		reshape(profile, values, sortedFinite(ref));
	}

	private static void reshape(float[] profile, float[] values, float[] sorted) {
		int n = sorted.length;
		if (n == 0)
			return;
		for (int i = 0; i < values.length; i++) {
			float v = values[i];
			if (Float.isNaN(v) || Float.isInfinite(v))
				continue;
			double rank = rank(sorted, v);
			// Maps rank 0..n-1 onto profile positions 0..length-1; with n 5 and a profile of 3,
			// rank 2 gives position 1. A single reference value maps every value to profile[0].
			double pos = n == 1 ? 0 : rank * (profile.length - 1) / (n - 1);
			values[i] = (float) interpolate(profile, pos);
		}
	}

	/**
	 * Rank of v among the sorted values, from 0 to n - 1: the mean rank of equal values, or a
	 * position interpolated between its neighbours.
	 */
	private static double rank(float[] sorted, float v) {
		int below = lowerBound(sorted, v);
		int upTo = below;
		while (upTo < sorted.length && sorted[upTo] == v)
			upTo++;
		// Ties share their mean rank; sorted {1, 2, 2, 3} and v 2 give (1 + 3 - 1) / 2 = 1.5.
		if (upTo > below)
			return (below + upTo - 1) / 2.0;
		// Values outside the sorted range are clamped to rank 0 or n - 1.
		if (below == 0)
			return 0;
		if (below == sorted.length)
			return sorted.length - 1;
		float lo = sorted[below - 1], hi = sorted[below];
		// Between neighbours the rank is linear; {1, 3} and v 2 give 0.5.
		return below - 1 + (v - lo) / (double) (hi - lo);
	}

	/** Index of the first sorted value not below v. */
	private static int lowerBound(float[] sorted, float v) {
		int lo = 0, hi = sorted.length;
		while (lo < hi) {
			// The unsigned shift keeps the midpoint right even if lo + hi overflows int.
			int mid = (lo + hi) >>> 1;
			if (sorted[mid] < v)
				lo = mid + 1;
			else
				hi = mid;
		}
		return lo;
	}

	/** Position in a sample of size n of quantile q out of count. */
	private static double position(int q, int count, int n) {
		// Quantiles are spread evenly from 0 to n - 1; a single quantile sits at the median
		// position.
		return count == 1 ? (n - 1) / 2.0 : q * (double) (n - 1) / (count - 1);
	}

	private static double interpolate(float[] sorted, double pos) {
		int i = (int) Math.floor(pos);
		// Also catches a position on the last index, so sorted[i + 1] is never read past the end.
		if (i >= sorted.length - 1)
			return sorted[sorted.length - 1];
		double frac = pos - i;
		return sorted[i] + frac * (sorted[i + 1] - sorted[i]);
	}

	private static float[] sortedFinite(float[] values) {
		float[] result = new float[values.length];
		int n = 0;
		for (float v : values)
			if (!Float.isNaN(v) && !Float.isInfinite(v))
				result[n++] = v;
		result = Arrays.copyOf(result, n);
		Arrays.sort(result);
		return result;
	}
}

/*
 * Scores noise as the variance of differences between consecutive values, after trimming the most
 * extreme differences from both ends of the sorted differences.
 */
package legacy.bd.nexus.operations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.util.Array;

public class RobustVarianceQC implements QCOperation {

	/**
	 * Fraction of all differences to discard, split evenly between the low and high ends.
	 */
	double cutRatio;

	public RobustVarianceQC(double cutPercentage) {
		this.cutRatio = cutPercentage;
	}

	@Override
	public double getQuality(ValuedRegionList<Double> valuedRegions) {

		double[] doubleValues = ValuedRegionLists.extractDoubleValues(valuedRegions);
		List<Double> dList = new ArrayList<Double>();
		for (double d : doubleValues) {
			if (!Double.isNaN(d))
				dList.add(d);
		}
		// NaN values are removed above, but infinite ones are kept; with fewer than two values
		// left there are no differences, so 1.0 is returned.
		if (dList.size() < 2)
			return 1.0;

		double[] diff = new double[dList.size() - 1];
		for (int i = 0; i < dList.size() - 1; i++) {
			diff[i] = dList.get(i + 1) - dList.get(i);
		}
		Arrays.sort(diff);
		// For example, 11 values give 10 differences; cutRatio 0.2 drops (int) 1.0 = 1 from each
		// end, keeping 8.
		int low = (int) (diff.length * cutRatio / 2);
		int high = diff.length - low;
		// If trimming leaves no differences, 1.0 is returned instead of a variance.
		if (high - low < 1)
			return 1.0;

		double[] trimmedDiff = new double[high - low];
		System.arraycopy(diff, low, trimmedDiff, 0, trimmedDiff.length);
		double mean = Array.finiteMean(trimmedDiff);
		double sumSquared = 0.0d;
		for (int i = 0; i < trimmedDiff.length; i++) {
			double v = trimmedDiff[i] - mean;
			sumSquared += v * v;
		}

		// Population variance: the sum is divided by the count, not by count minus one.
		return sumSquared / trimmedDiff.length;
	}

    /**
     * Get the ratio of differences trimmed before computing the variance.
     * @return  the cut ratio
     */
    public double getPercentageThreshold() {
        return cutRatio;
    }
	
}

package legacy.bd.nexpr.analysis;

import legacy.bd.math.LinearAlgebra;
import legacy.bd.util.Array;

/**
 * Stores the double precision values of a single-probe entry from an array,
 * without any transformation of the values.
 * Contains values for channel 1 and, if present, channel 2.
 */
public class ArrayProbeEntry {

	public final String probe;
	/** Double values for a single array, channel 1. May be an empty array. */
	private final double[] ch1Values;
	/** Double values for a single array, channel 2. May be an empty array or null. */
	private final double[] ch2Values;


	public ArrayProbeEntry(String name, boolean hasChannel2) {
		probe = name;
		ch1Values = new double[0];
		ch2Values = hasChannel2? new double[0] : null;
	}


	public ArrayProbeEntry(String name, double[] ch1, double[] ch2) {
		probe = name;
		ch1Values = ch1;
		ch2Values = ch2;
	}


	public double ch1Value() {
		return Array.finiteMean(ch1Values);
	}


	public double ch2Value() {
		return Array.finiteMean(ch2Values);
	}


	/**
	 * Returns summary value of the specified channel value for the sample.
	 * Returns a {@code Double} with a mean value of the double precision data
	 * points. Might be {@code NaN} if no values are available for the
	 * specified channel or if no finite numbers were found.
	 */
	public double summaryValue(boolean channel) {
		// true selects channel 1; false selects channel 2, which is null on one-channel arrays and
		// then gives NaN.
		double[] vals = true == channel? ch1Values : ch2Values;
		if (vals == null) {
			return Double.NaN;
		}
		return Array.finiteMean(vals);
	}


	/**
	 * Returns the mean of the differences of channels 1 and 2. If there is no
	 * channel 2, returns the summary value of channel 1.
	 */
	public double differenceSummaryValue() {
		if (ch2Values == null) {
			return summaryValue(true);   // summarizes channel 1
		}

		// Differences are taken value by value, so both channels are expected to hold the same
		// number of values.
		double[] diff = LinearAlgebra.subtract(ch1Values, ch2Values);
		return Array.finiteMean(diff);
	}


}

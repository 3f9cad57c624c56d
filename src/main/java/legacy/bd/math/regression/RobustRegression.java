package legacy.bd.math.regression;

import legacy.bd.util.Array;
import legacy.bd.util.Triple;

/**
 * Fits and scale estimates that resist outliers, built on medians. Non-finite values are left out
 * of every median.
 */
public class RobustRegression {
	/** Makes the median absolute deviation a consistent estimate of a normal standard deviation. */
	private static final double MAD_SCALE = 1.4826;
	/**
	 * The polish stops after 10 sweeps, or earlier once the sum of absolute residuals changes by
	 * less than 1%.
	 */
	private static final int MAX_POLISH_ITERATIONS = 10;
	private static final double POLISH_EPSILON = 0.01;

	/**
	 * The median absolute deviation from the median, scaled to estimate the standard deviation.
	 */
	public static double scaledMedianAbsoluteDeviation(double[] values) {
		// E.g. {1, 2, 3, 4, 100}: median 3, deviations {2, 1, 0, 1, 97}, median 1, result 1.4826;
		// the outlier has no effect.
		double median = Array.finiteMedian(values);
		double[] deviations = new double[values.length];
		for (int i = 0; i < values.length; i++)
			deviations[i] = Math.abs(values[i] - median);
		return MAD_SCALE * Array.finiteMedian(deviations);
	}

	/**
	 * Tukey's median polish of a two-way table: values[i][j] = overall + row[i] + column[j] + residual,
	 * sweeping out row and column medians in turn until the sum of absolute residuals settles.
	 * @return the overall effect, the row effects and the column effects
	 */
	public static Triple<Double, double[], double[]> medianPolish(double[][] values) {
		int rows = values.length;
		// The column count comes from the first row; all rows are taken to have that length.
		int cols = rows == 0 ? 0 : values[0].length;
		// Residuals start as a copy, so the input table is not changed.
		double[][] resid = new double[rows][];
		for (int i = 0; i < rows; i++)
			resid[i] = values[i].clone();
		double overall = 0;
		double[] rowEffects = new double[rows];
		double[] colEffects = new double[cols];
		double[] scratch = new double[rows];
		double oldSum = 0;
		for (int iter = 0; iter < MAX_POLISH_ITERATIONS; iter++) {
			for (int i = 0; i < rows; i++) {
				double delta = Array.finiteMedian(resid[i]);
				for (int j = 0; j < cols; j++)
					resid[i][j] -= delta;
				rowEffects[i] += delta;
			}
			// After the row sweep, the median of the column effects moves into the overall effect.
			double delta = Array.finiteMedian(colEffects);
			for (int j = 0; j < cols; j++)
				colEffects[j] -= delta;
			overall += delta;

			for (int j = 0; j < cols; j++) {
				for (int i = 0; i < rows; i++)
					scratch[i] = resid[i][j];
				double cdelta = Array.finiteMedian(scratch);
				for (int i = 0; i < rows; i++)
					resid[i][j] -= cdelta;
				colEffects[j] += cdelta;
			}
			// After the column sweep, the median of the row effects moves into the overall effect.
			delta = Array.finiteMedian(rowEffects);
			for (int i = 0; i < rows; i++)
				rowEffects[i] -= delta;
			overall += delta;

			double newSum = 0;
			for (int i = 0; i < rows; i++)
				for (int j = 0; j < cols; j++)
					if (!Double.isNaN(resid[i][j]))
						newSum += Math.abs(resid[i][j]);
			// oldSum starts at 0, so the first pass can stop only on an all-zero residual sum.
			if (newSum == 0 || Math.abs(newSum - oldSum) < POLISH_EPSILON * newSum)
				break;
			oldSum = newSum;
		}
		return Triple.create(overall, rowEffects, colEffects);
	}
}

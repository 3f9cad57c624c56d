/*
 * Fits a target as a constant plus one linear and one squared term per input, with no cross terms.
 * Each row is widened and passed to LeastSquaresEstimator, and estimate splits the fitted values
 * back into those three groups.
 */
package legacy.bd.math;

import legacy.bd.util.Array;

public class QuadraticLeastSquaresEstimator {
	private int params;
	private LeastSquaresEstimator underlying;
	
	public QuadraticLeastSquaresEstimator(int paramCount) {
		params = paramCount;
		underlying = new LeastSquaresEstimator(2*paramCount+1);
	}
	
	public void addRow(double[] from, double to) {
		underlying.addRowWithConstant(expand(from), to);
	}
	
	public void addRow(float[] from, double to) {
		addRow(Array.toDouble(from), to);
	}
	
	/**
	 * With params=2, {3,4} becomes {3,4,9,16}; entries of vals beyond params are ignored.
	 */
	private double[] expand(double[] vals) {
		double[] result = new double[2*params];
		System.arraycopy(vals, 0, result, 0, params);
		for (int i = 0; i < params; i++) {
			result[i+params] = vals[i] * vals[i];
		}
		return result;
	}
	
	
	public double[][] estimate() {
		double[] vals = underlying.estimate();
		
		double[] xs = new double[params];
		System.arraycopy(vals, 0, xs, 0, params);
		double[] x2s = new double[params];
		System.arraycopy(vals, params, x2s, 0, params);
		// The constant is read from the last estimated value and returned first.
		return new double[][] {new double[] {vals[vals.length-1]}, xs, x2s};
	}
	
	
}

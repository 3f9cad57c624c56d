/*
 * Adjusts arrays of p-values for multiple testing. Two methods return new arrays with
 * Benjamini-Hochberg values, one of them scaled further, and two rewrite the input in place with
 * Holm or FDR step values. Each reads a rank order from Algorithms.sort and walks it while keeping
 * a running bound.
 */
package legacy.bd.math;

import legacy.bd.util.Algorithms;

public class MultipleTestCorrection {

	public static double[] benjaminiHochberg(double[] pvalues) {
		int[] inds = Algorithms.sort(pvalues);
		int m = pvalues.length;
		double[] result = new double[m];
		double previous = Double.POSITIVE_INFINITY;
		// Walks positions from last to first, so each result is the minimum of its own p*m/(i+1)
		// and every later result; with m=3 and ranked values 0.01, 0.02, 0.04 this gives 0.03,
		// 0.03, 0.04.
		for (int i = m-1; i >= 0; i--) {
			result[inds[i]] = Math.min(previous, pvalues[inds[i]] *m / (i+1.0));
			previous = result[inds[i]];
		}
		return result;
	}
	
	public static double[] conservativeBenjaminiHochberg(double[] pvalues) {
		double[] result = benjaminiHochberg(pvalues);
		double cf = 0;
		// cf is the harmonic sum 1 + 1/2 + ... + 1/m, about 1.83 for m=3; each result is scaled by
		// it and capped at 1.
		for (int i = pvalues.length; i >= 1; i--) {
			cf += 1.0/i;
		}
		for (int i = 0; i < result.length; i++) {
			result[i] = Math.min(1, result[i] * cf);
		}
		return result;
	}
	
	
	/**
	 * Holm adjustment done in place. Results are capped at 1, and NaN
	 * entries keep their value without moving the bound.
	 */
	public static void holmPValueAdjust(double[] pvalues) {
		double m = pvalues.length;
		int[] inds = Algorithms.sort(pvalues);
		double currentBound = 0;
		double score;
		
		for (int i = 0; i < inds.length; i++) {
			double p = pvalues[inds[i]];
			if (Double.isNaN(p)) {
				continue;
			}
			// The running maximum of (m-i)*p keeps adjusted values from decreasing along the
			// order.
			score = (m-i) * p;
			currentBound = Math.max(currentBound, score);
			pvalues[inds[i]] = Math.min(1, currentBound);
		}
	}
	
	
	public static void fdrPValueAdjust(double[] pvalues) {
		double m = pvalues.length;
		int[] inds = Algorithms.sort(pvalues);
		// The bound starts at 1 and only ever lowers, so adjusted values never exceed 1.
		double currentBound = 1;
		double score;
		
		for (int i = inds.length-1; i >= 0; i--) {
			double p = pvalues[inds[i]];
			if (Double.isNaN(p)) {
				continue;
			}
			score = m * p / (i+1);
			currentBound = Math.min(currentBound, score);
			pvalues[inds[i]] = currentBound;
		}
	}
}

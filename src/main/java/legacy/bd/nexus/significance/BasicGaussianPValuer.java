/*
 * Gives each copy-number call a p-value by testing the mean of the probe values it covers against
 * zero with a normal approximation. callPValues first estimates one noise variance for the whole
 * probe list in computeVariance, which pools the residuals from a 25-probe moving mean inside each
 * chromosome. It then walks the calls in order and uses VRSequentialAccessor to find each call's
 * probe index range. The accessor never moves backwards, so calls must come sorted by genome
 * location in the same order as the probes.
 */
package legacy.bd.nexus.significance;

import cern.jet.stat.Probability;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.util.Array;
import legacy.bd.util.IntList;
import legacy.bd.util.Misc;
import legacy.bd.util.Pair;

public class BasicGaussianPValuer implements CallPValuer {
	@Override
	public String name() {
		return "Zero based Gaussian";
	}

	@Override
	public double[] callPValues(ValuedGenome<Integer> calls, ValuedGenome<ChannelVal> probes) {
		ValuedRegionList<Double> ps = ValuedRegionLists.dropChannels(probes.allRegions());
		double variance = computeVariance(ps);
		
		ValuedRegionList<Integer> callRegions = calls.allRegions();
		double[] callPValues = new double[callRegions.size()];
		VRSequentialAccessor acc = new VRSequentialAccessor(ps);
		// Probe count for every chromosome index up to the highest, later used to count how many
		// places a region of a given probe count could occupy.
		int[] chromSizes = new int[probes.highestChromosomeIndex()+1];
		for ( int i = 0; i < chromSizes.length; i++ )
			chromSizes[i] = probes.get(i).size();
		for ( int i = 0; i < callRegions.size(); i++ ) {
			ValuedRegion<Integer> call = callRegions.get(i);
			Pair<Integer,Integer> rs = acc.entries(call.getRegion());
			
			// Find the number of probes in the un-adjusted call
			int unstrippedSize = rs.second-rs.first;
			double[] entries = extractFiniteVals(ps, rs.first, rs.second);
			// Finds the most significant p-value using a normal approximation.
			double mean = Array.mean(entries);
			if (!Misc.isFinite(mean))
				callPValues[i] = 1d;
			else {
				// Standard error of the mean from the pooled variance: variance 0.04 over 16
				// finite probes gives sqrt(0.0025) = 0.05, so a mean of 0.15 yields z = 3.
				double mstdev = Math.sqrt(variance/entries.length);
				double zscore = mean/mstdev;
				// Probability.normal is the standard normal CDF, so a positive call evaluates
				// normal(-z), the upper tail, and any other call value evaluates the lower tail; z
				// = 3 on a gain gives about 0.00135.
				double sign = call.getValue().intValue() > 0 ? -1 : 1;
				
				// now compute my estimated number of independently testable hypotheses:
				double tests = 0;
				// Counts every start position a run of unstrippedSize probes could take on each
				// chromosome long enough to hold it: 100 probes and a 10-probe call add 91 tests.
				for ( int j = 0; j < chromSizes.length; j++ )
					if ( chromSizes[j] >= unstrippedSize )
						tests += 1 + (chromSizes[j]-unstrippedSize);
				
				// Bonferroni-style scaling by the test count, capped at 1 so a large count cannot
				// push the value above a probability.
				callPValues[i] = Math.min(1, tests * Probability.normal(sign*zscore));
			}
		}

		return callPValues;
	}

	private static class VRSequentialAccessor {
		int current = 0;
		ValuedRegionList values;
		public VRSequentialAccessor(ValuedRegionList vals) {
			values = vals;
			current = 0;
		}

		public Pair<Integer,Integer> entries(ChromosomeRegion reg) {
			// First skips probes that midPointLt places before the call's start, then collects
			// those it places before the call's end, giving the half-open probe range [beginning,
			// end).
			while ( current < values.size() && ((ValuedRegion<?>)values.get(current)).getRegion().midPointLt(reg.chromosome(), reg.start()))
				current++;
			int beginning = current;
			while ( current < values.size() && ((ValuedRegion<?>)values.get(current)).getRegion().midPointLt(reg.chromosome(), reg.end()) )
				current++;
			int end = current;
			return Pair.create(beginning,end);
		}
	}

	/**
	 * Divides the summed squared residuals by the number of finite probes, not by the number of
	 * residuals, so chromosomes with fewer than 25 finite values add to the count but not to the
	 * total; with no probes at all the result is 0/0, which is NaN.
	 */
	private double computeVariance(ValuedRegionList<Double> probes) {
		IntList boundaries = chromBoundaries(probes);
		double total = 0;
		double count = 0;

		for ( int i = 1; i < boundaries.size(); i++ ) {
			double[] ds = extractFiniteVals(probes, boundaries.get(i-1), boundaries.get(i));
			double[] err = centeredDiffs(ds, 25);
			total += sumOfSquares(err);
			count += ds.length;
		}
		return total/count;
	}

	private static double[] extractFiniteVals(ValuedRegionList<Double> probes, int start, int end) {
		double[] result = new double[end-start];
		for ( int i = start; i < end; i++ )
			result[i-start] = probes.get(i).getValue();
		return Array.finiteValues(result);
	}

	public static double sumOfSquares(double[] values) {
		double total = 0;
		for ( double v : values )
			total += v*v;
		return total;
	}

	/**
	 * Uses a running window sum: each output is the value at the window's centre minus the window
	 * mean, so with window 25 result[0] = vals[12] - mean(vals[0..24]); inputs shorter than the
	 * window give an empty array, and an input of exactly window values gives one residual.
	 */
	public static double[] centeredDiffs(double[] vals, int window) {
		if ( vals.length - window < 0 )
			return new double[0];
		double[] result = new double[vals.length-window+1];
		int offset = window/2;
		double total = 0;
		for ( int i = 0; i < window; i++ )
			total += vals[i];
		result[0] = vals[offset]-(total/window);
		for ( int i = 1; i < result.length; i++ ) {
			int toRemove = i-1;
			int toAdd = i+window-1;
			total += vals[toAdd]-vals[toRemove];
			result[i] = vals[i+offset]-(total/window);
		}
		return result;
	}

	// Indices where a new chromosome begins, bracketed by 0 and the list size.
	private IntList chromBoundaries(ValuedRegionList<Double> probes) {
		IntList boundaries = new IntList();
		boundaries.add(0);
		for ( int i = 1; i < probes.size(); i++ )
			if ( ((ValuedRegion<?>)probes.get(i-1)).chromosome() != ((ValuedRegion<?>)probes.get(i)).chromosome() )
				boundaries.add(i);
		boundaries.add(probes.size());
		return boundaries;
	}
}

/*
 * Summarises one region's survival comparison. The constructor splits samples into in and out
 * groups by their flags and builds a Kaplan-Meier curve per group. From these it stores each
 * group's median, the chi-square p-value of the log-rank statistic, and a permutation p-value from
 * the PValueManager. The medians are the values drawn and tabulated. visualLow and visualHigh skip
 * a NaN median so an empty group still yields a range. qbound is the only field changed after
 * construction.
 */
package legacy.bd.nexus.ui.comparison.continuous;

import legacy.bd.math.KaplanMeierCurve;
import legacy.bd.util.Array;
import legacy.bd.util.Misc;

public class SurvivalInfo implements ContinuousComparisonValue {
	public final double inMedian;
	public final double outMedian;
	public final int inCount;
	public final int outCount;
	private final double pvalue;
	private final double permPValue;
	
	/**
	 * Stays 0 until setQBound is called.
	 */
	private double qbound;
	
	public SurvivalInfo(boolean[] in, double[] time, boolean[] censored, PValueManager pvalueManager)  {
		int inC = 0;
		for(boolean b: in) {
			if(b) {
				inC++;
			}
		}
		inCount = inC;
		outCount = in.length - inC;
		
		// Maximum time over both groups, substituted for any median that is not finite.
		double largestValue = Array.max(time);
		
		double[] inTimes = new double[inCount];
		boolean[] inCensored = new boolean[inCount];
		double[] outTimes = new double[outCount];
		boolean[] outCensored = new boolean[outCount];
		int inInd = 0;
		int outInd = 0;
		// Relies on in, time and censored having equal lengths; each group keeps the samples'
		// original order.
		for(int i = 0; i < in.length; i++) {
			if(in[i]) {
				inTimes[inInd] = time[i];
				inCensored[inInd] = censored[i];
				inInd++;
			} else {
				outTimes[outInd] = time[i];
				outCensored[outInd] = censored[i];
				outInd++;
			}
		}
		
		KaplanMeierCurve kmIn = createCurve(inTimes, inCensored);
		inMedian = median(kmIn, largestValue);
		
		KaplanMeierCurve kmOut = createCurve(outTimes, outCensored);
		outMedian = median(kmOut, largestValue);
				
		// An empty group has a null curve and a NaN median, so no test is run and both p-values
		// are 1.
		if(kmIn != null && kmOut != null) {
			double stat =  kmIn.logRankStatistic(kmOut);
			pvalue = KaplanMeierCurve.chiSquarePValue(stat);
			// The statistic is negated to match SurvivalPValuer.score, so the observed split is
			// scored the same way as the permuted ones.
			permPValue = pvalueManager.pvalue(inCount, -stat);
		} else {
			pvalue = 1;
			permPValue = 1;
		}
	}
	
	private static double median(KaplanMeierCurve km, double largestValue) {
		if(km == null) {
			return Double.NaN;
		} else {
			double value = km.median();
			if(Misc.isFinite(value)) {
				return value;
			} else {
				return largestValue;
			}
		}
	}
	
	private static <T> KaplanMeierCurve createCurve(double[] times, boolean[] censored) {
		if(times.length == 0) {
			return null;
		} else {
			return new KaplanMeierCurve(times, censored);
		}
	}

	public double getPvalue() {
		return pvalue;
	}
	
	public double getPermPValue() {
		return permPValue;
	}

	public double inValue() {
		return inMedian;
	}

	public double outValue() {
		return outMedian;
	}
	
	public int inCount() { 
		return inCount;
	}
	
	public int outCount() {
		return outCount;
	}
	
	/**
	 * Always NaN, so segment views draw no std band for survival data.
	 */
	public double getStd() {
		return Double.NaN;
	}
	
	/**
	 * e.g. in NaN and out 12 give 12; if both are NaN the result is NaN.
	 */
	public double visualLow() {
		if(Double.isNaN(inMedian)) {
			return outMedian;
		} else if(Double.isNaN(outMedian)) {
			return inMedian;
		} else {
			return Math.min(inMedian, outMedian);
		}
	}
	
	public double visualHigh() {
		if(Double.isNaN(inMedian)) {
			return outMedian;
		} else if(Double.isNaN(outMedian)) {
			return inMedian;
		} else {
			return Math.max(inMedian, outMedian);
		}
	}
	
	public void setQBound(double value) {
		qbound = value;
	}
	
	public double getQBound() {
		return qbound;
	}

}

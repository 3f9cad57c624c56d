/*
 * Scores one in/out split of the samples by the negated log-rank statistic between the two groups'
 * Kaplan-Meier curves. This is the same quantity that SurvivalInfo hands to its PValueManager for
 * the observed split.
 */
package legacy.bd.nexus.ui.comparison.continuous;

import legacy.bd.math.KaplanMeierCurve;

public class SurvivalPValuer extends PValuer {

	private final double[] times;
	private final boolean[] censored;
	
	public SurvivalPValuer(double[] deathTimes, boolean[] isCensored, int size, int maxPermutations) {
		super(deathTimes.length, size, maxPermutations);
		this.times = deathTimes;
		this.censored = isCensored;
	}

	@Override
	protected double score(boolean[] in) {
		// Array sizes come from the base counts, so in must flag exactly selectedItemCount items
		// or an index runs past an array.
		double[] inTimes = new double[selectedItemCount];
		boolean[] inCensored = new boolean[selectedItemCount];
		int inInd = 0;
		
		double[] outTimes = new double[itemCount - selectedItemCount];
		boolean[] outCensored = new boolean[itemCount - selectedItemCount];
		int outInd = 0;
		
		for(int i = 0; i < in.length; i++) {
			if(in[i]) {
				inTimes[inInd] = times[i];
				inCensored[inInd] = censored[i];
				inInd++;
			} else {
				outTimes[outInd] = times[i];
				outCensored[outInd] = censored[i];
				outInd++;
			}
		}
		
		KaplanMeierCurve inCurve = new KaplanMeierCurve(inTimes, inCensored);
		KaplanMeierCurve outCurve = new KaplanMeierCurve(outTimes, outCensored);
		
		// Negated to match the -stat that SurvivalInfo passes to pvalue.
		return -inCurve.logRankStatistic(outCurve);
	}
	
}

/*
 * Drives SurvivalInfo and the two p-value managers directly on small arrays. It covers the
 * medians, log-rank and permutation p-values of a selected group, the empty-group case, and the
 * exact and sampled null distributions of the within-class sum-of-squares score.
 */
package legacy.bd.nexus.ui.comparison.continuous;

import static org.junit.Assert.*;

import org.junit.Test;

public class ContinuousComparisonPValuesTest {

	@Test
	public void survivalOfSelectionComparesMediansWithLogRankAndPermutationPValues() {
		double[] times = { 1, 2, 3, 4, 5, 6, 7, 8 };
		// The last four times are censored, so only the in group has events.
		boolean[] censored = { false, false, false, false, true, true, true, true };
		boolean[] in = { true, true, true, true, false, false, false, false };
		SurvivalInfo info = new SurvivalInfo(in, times, censored, new SurvivalPValueManager(times, censored, 10000));
		assertEquals(4, info.inCount());
		// The events fall at 1, 2, 3 and 4, so after two of four, survival reaches one half at
		// time 2.
		assertEquals(2, info.inMedian, 0);
		// The other group never falls to one half, so it gets the largest time.
		assertEquals(8, info.outMedian, 0);
		// Log-rank chi-square 7.3444 on one degree of freedom.
		assertEquals(0.0067272, info.getPvalue(), 1e-6);
		// All 70 splits are tried; only this one and its mirror are as extreme.
		assertEquals(2.0 / 70, info.getPermPValue(), 1e-12);
	}

	@Test
	public void emptyGroupGivesNoMedianAndPValuesOfOne() {
		double[] times = { 1, 2, 3 };
		boolean[] censored = { false, false, true };
		SurvivalInfo info = new SurvivalInfo(new boolean[] { true, true, true }, times, censored,
				new SurvivalPValueManager(times, censored, 100));
		assertTrue(Double.isNaN(info.outMedian));
		// Without an out median, visualLow falls back to the in median.
		assertEquals(info.inMedian, info.visualLow(), 0);
		assertEquals(1, info.getPvalue(), 0);
		assertEquals(1, info.getPermPValue(), 0);
	}

	@Test
	public void sumOfSquaresPValueCountsTiesAgainstAndSharesComplementSizes() {
		double[] values = { 1, 2, 3, 4, 5, 6, 7 };
		PValueManager exact = new WithinClassSumOfSquaresPValueManager(values, 1000);
		// {1,2} against {3..7} scores 0.5 + 10; of the 21 pairs only {6,7} ties with it.
		assertEquals(2.0 / 21, exact.pvalue(2, 10.5), 1e-12);
		// The p-value counts splits scoring at most the given score, and none scores 10.4 or less.
		assertEquals(0, exact.pvalue(2, 10.4), 0);
		// A group of five is the complement of a group of two, so the same splits count.
		assertEquals(2.0 / 21, exact.pvalue(5, 10.5), 1e-12);
		assertEquals(1, exact.pvalue(2, 1000), 0);
	}

	@Test
	public void sampledNullDistributionIsRepeatableAndNearTheExactOne() {
		double[] values = new double[12];
		for (int i = 0; i < values.length; i++) values[i] = (i * 7) % 12 + 0.5 * i;
		PValueManager exact = new WithinClassSumOfSquaresPValueManager(values, 1000);
		// Choosing six of twelve gives 924 splits, fewer than 1000 and more than 400.
		PValueManager sampled = new WithinClassSumOfSquaresPValueManager(values, 400);
		double score = 0;
		while (exact.pvalue(6, score) < 0.5) score += 1;
		assertEquals(exact.pvalue(6, score), sampled.pvalue(6, score), 0.1);
		assertEquals(sampled.pvalue(6, score), new WithinClassSumOfSquaresPValueManager(values, 400).pvalue(6, score), 0);
	}
}

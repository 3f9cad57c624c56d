/*
 * Tests the Kaplan-Meier product-limit curve, where tied times form one step and censoring shrinks
 * the risk set without lowering survival, and the log-rank comparison of two curves, which is
 * symmetric.
 */
package legacy.bd.math;

import static org.junit.Assert.*;

import org.junit.Test;

/** Survival curves and the log-rank comparison the survival p-values use. */
public class KaplanMeierCurveTest {

	@Test
	public void productLimitCurveWithTiesAndCensoring() {
		// A true flag marks censoring: deaths at 1, 2, 3 and 5, censoring at 2 and 4. Survival is
		// 5/6 after 1, times 4/5 gives 2/3 after 2, times 2/3 gives 4/9 after 3, and 0 after 5;
		// the median is the first time at or under one half, 3.
		KaplanMeierCurve km = new KaplanMeierCurve(new double[] { 5, 2, 1, 4, 2, 3 },
				new boolean[] { false, true, false, true, false, false });
		assertEquals(5, km.events.size()); // the two events at time 2 form one step
		KaplanMeierCurve.Event at2 = km.event(1);
		assertEquals(5, at2.aliveBefore);
		assertEquals(1, at2.diedCount);
		assertEquals(1, at2.censoredCount);
		assertEquals(2 / 3.0, at2.survivalAfter, 1e-12);
		assertEquals(4 / 9.0, km.event(2).survivalAfter, 1e-12);
		assertEquals(4 / 9.0, km.event(3).survivalAfter, 1e-12); // censoring alone does not drop the curve
		assertEquals(0.0, km.lastEvent().survivalAfter, 0);
		assertEquals(3.0, km.median(), 0);
		// One death of three gives 2/3 and the rest are censored, so the curve never reaches one
		// half and the median is infinite.
		assertEquals(Double.POSITIVE_INFINITY, new KaplanMeierCurve(new double[] { 1, 2, 3 }, new boolean[] { false, true, true }).median(), 0);
	}

	@Test
	public void logRankSeparatesEarlyFromLateDeaths() {
		// All flags false, so every item dies.
		KaplanMeierCurve early = new KaplanMeierCurve(new double[] { 1, 2, 3 }, new boolean[3]);
		KaplanMeierCurve late = new KaplanMeierCurve(new double[] { 4, 5, 6 }, new boolean[3]);
		// observed 3, expected 0.5 + 0.4 + 0.25, variance 0.25 + 0.24 + 0.1875
		assertEquals(1.85 * 1.85 / 0.6775, early.logRankStatistic(late), 1e-9);
		assertEquals(early.logRankStatistic(late), late.logRankStatistic(early), 1e-9);
		// A statistic of about 5.05 on a chi-square with one degree of freedom gives this tail
		// probability.
		assertEquals(0.0246, early.logRankTest(late), 1e-4);
	}

	@Test(expected = IllegalArgumentException.class)
	public void mismatchedInputIsRejected() {
		// One flag for two times; the lengths must match.
		new KaplanMeierCurve(new double[] { 1, 2 }, new boolean[1]);
	}
}

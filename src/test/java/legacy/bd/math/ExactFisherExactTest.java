package legacy.bd.math;

import static org.junit.Assert.*;

import org.junit.Test;

/** Two-tailed Fisher exact p-values as the hypergeometric comparison of two sample groups uses them. */
public class ExactFisherExactTest {

	/**
	 * Eight cups, four with milk first, four chosen: P(k) = 1,16,36,16,1 out of 70; each p-value sums
	 * every outcome no more likely than the one seen.
	 */
	@Test
	public void teaTastingTwoTailed() {
		double[] p = new ExactFisherExact(8, 4).twoTailedFisherExactTest(4);
		// k = 1 sums 1 + 16 + 16 + 1 = 34 outcomes of 70.
		assertArrayEquals(new double[] { 2 / 70.0, 34 / 70.0, 1.0, 34 / 70.0, 2 / 70.0 }, p, 1e-12);
	}

	/** Outcomes that cannot happen (more marked items drawn than exist) get probability 0 and rank as least likely. */
	@Test
	public void impossibleOutcomesAreZero() {
		// With one marked item, P(0) = C(4,3)/C(5,3) = 0.4 and P(1) = 0.6; k of 2 or 3 cannot
		// occur.
		double[] p = new ExactFisherExact(5, 3).twoTailedFisherExactTest(1);
		assertArrayEquals(new double[] { 0.4, 1.0, 0.0, 0.0 }, p, 1e-12);
	}

	/** Large tables keep exact tails where doubles of single terms would underflow: 200 of 200 drawn from 400. */
	@Test
	public void extremeTailStaysPositive() {
		double[] p = new ExactFisherExact(400, 200).twoTailedFisherExactTest(200);
		// p[0] = 2/C(400,200): k = 0 and k = 200 are equally unlikely.
		assertTrue(p[0] > 0 && p[0] < 1e-100);
		assertEquals(p[0], p[200], p[0] * 1e-9);
		// k = 100 is the most likely outcome, so its tail covers everything.
		assertEquals(1.0, p[100], 1e-12);
	}
}

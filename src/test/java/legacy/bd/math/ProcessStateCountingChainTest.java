package legacy.bd.math;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The two-state Markov process and the distribution of how many observation times find it in state 1. */
public class ProcessStateCountingChainTest {

	@Test
	public void countDistribution() {
		// Rates 1 out of state 0 and 3 out of state 1 give a steady state of 3/(1+3) = 0.75 for
		// state 0.
		TwoStateMarkovProcess p = new TwoStateMarkovProcess(1, 3);
		assertEquals(0.75, p.state0SteadyState(), 1e-12);
		// times far apart: observations independent with P(state 1) = 0.25, so binomial(2, 0.25)
		double[] far = new ProcessStateCountingChain(p).countProbability(new double[] { 0, 100 });
		// 0.75^2 = 0.5625, 2 * 0.25 * 0.75 = 0.375, 0.25^2 = 0.0625.
		assertArrayEquals(new double[] { 0.5625, 0.375, 0.0625 }, far, 1e-9);
		// the same time twice: the state cannot change, so the count is 0 or 2
		double[] same = new ProcessStateCountingChain(p).countProbability(new double[] { 5, 5, 5 });
		assertArrayEquals(new double[] { 0.75, 0, 0, 0.25 }, same, 1e-12);
		// With no observation times the count is 0 for certain; the result always has one more
		// entry than there are times.
		assertArrayEquals(new double[] { 1 }, new ProcessStateCountingChain(p).countProbability(new double[0]), 0);
		// from state 0 after dt: 0.75 + 0.25 e^{-4 dt}
		assertEquals(0.75 + 0.25 * Math.exp(-2), p.state0Probability(1, 0.5), 1e-12);
	}

	/** As the Markov significance does: per-chromosome count distributions convolved into one over the genome. */
	@Test
	public void genomeCountIsConvolutionOfChromosomes() {
		ProcessStateCountingChain chain = new ProcessStateCountingChain(new TwoStateMarkovProcess(1, 3));
		double[] chr1 = chain.countProbability(new double[] { 0, 100 });
		double[] chr2 = chain.countProbability(new double[] { 0, 100, 200 });
		double[] all = Signal.convolveAll(Arrays.asList(chr1, chr2), true);
		// 2 + 3 observation times allow counts 0 to 5.
		assertEquals(6, all.length);
		for (int k = 0; k <= 5; k++) // binomial(5, 0.25)
			assertEquals(choose(5, k) * Math.pow(0.25, k) * Math.pow(0.75, 5 - k), all[k], 1e-9);
		// Both settings of the flag must give the same distribution.
		assertArrayEquals(all, Signal.convolveAll(Arrays.asList(chr1, chr2), false), 1e-12);
		// An empty list convolves to the unit distribution.
		assertArrayEquals(new double[] { 1 }, Signal.convolveAll(Arrays.<double[]>asList(), true), 0);
	}

	private static double choose(int n, int k) {
		// C(n,k) = C(n-1,k-1) * n/k, e.g. choose(5,2) = 4 * 5/2 = 10.
		return k == 0 ? 1 : choose(n - 1, k - 1) * n / k;
	}

	/** Rates are switches out of a state over time spent in it; a censored last stay adds time but no switch. */
	@Test
	public void maximumLikelihoodRates() {
		// The first flag gives the starting state (true for state 1), the last marks whether the
		// final stay is censored.
		TwoStateMarkovProcess p = TwoStateMarkovProcess.create(Arrays.asList(
				new TwoStateMarkovProcess.Trajectory(false, new double[] { 2, 1, 3 }, true),
				new TwoStateMarkovProcess.Trajectory(true, new double[] { 1, 5 }, false)));
		// state 0: 2 + 3 + 5 = 10 time, switches 1 + 1 = 2; state 1: 1 + 1 = 2 time, switches 1 + 1 = 2
		assertEquals(0.2, p.rate01, 1e-12);
		assertEquals(1.0, p.rate10, 1e-12);
	}
}

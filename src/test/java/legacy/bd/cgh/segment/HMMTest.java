package legacy.bd.cgh.segment;

import static org.junit.Assert.*;

import org.junit.Test;

import legacy.bd.util.Pair;

/** Viterbi decoding of copy-number states as the FASST segmenters run it. */
public class HMMTest {
	static final double[] LEVELS = { 0, 1, 2 };

	/** Gaussian emissions around the state levels, sd 0.3. */
	static HMM.Observations obs(final double[] x) {
		return new HMM.BasicObservations(LEVELS.length) {
			protected void setLogLikelihood(int i, double[] r) {
				for (int s = 0; s < r.length; s++)
					r[s] = -0.5 * Math.pow((x[i] - LEVELS[s]) / 0.3, 2);
			}
			public int size() {
				return x.length;
			}
		};
	}

	@Test
	public void viterbiFollowsLevelsAndIgnoresLoneOutlier() {
		double[] x = { 0.1, -0.2, 0.05, 1.9, 2.2, 1.4, 2.0, 2.1, 1.1, 0.9, 1.0, 1.05 };
		int[] expected = { 0, 0, 0, 2, 2, 2, 2, 2, 1, 1, 1, 1 };
		// Three states, leaving a state with probability 0.01, split evenly, which is the matrix
		// written out below.
		InOutHMM hmm = new InOutHMM(3, 0.01);
		Pair<Double, int[]> full = hmm.logmax(obs(x));
		// x = 1.4 is nearer 1, but its emission gain of about 1.1 is far below the cost of two
		// switches, about 2 · ln(0.99 / 0.005) ≈ 10.6.
		assertArrayEquals(expected, full.second);
		Pair<Double, int[]> small = hmm.logmaxsmall(obs(x), 5); // checkpointed variant gives the same answer
		assertArrayEquals(expected, small.second);
		assertEquals(full.first, small.first, 1e-9);
		// the same chain written as a full transition matrix
		double[][] trans = { { 0.99, 0.005, 0.005 }, { 0.005, 0.99, 0.005 }, { 0.005, 0.005, 0.99 } };
		Pair<Double, int[]> std = new StandardHMM(trans, new double[] { 1 / 3.0, 1 / 3.0, 1 / 3.0 }).logmax(obs(x));
		assertArrayEquals(expected, std.second);
		assertEquals(full.first, std.first, 1e-9);
	}

	/** The returned score is the log probability of the best path, found here by trying all 3^6 paths. */
	@Test
	public void scoreIsBestPathLogProbability() {
		double[] x = { 0.4, 0.6, 1.7, 0.2, 1.4, 1.0 };
		double[][] trans = { { 0.8, 0.15, 0.05 }, { 0.1, 0.7, 0.2 }, { 0.3, 0.3, 0.4 } };
		double[] prior = { 0.5, 0.3, 0.2 };
		HMM.Observations o = obs(x);
		double best = Double.NEGATIVE_INFINITY;
		// 729 = 3^6; a code's base-3 digits, lowest first, are the states of one path.
		for (int code = 0; code < 729; code++) {
			double lp = 0;
			for (int i = 0, c = code, prev = -1; i < x.length; i++, c /= 3) {
				int s = c % 3;
				// The same emission term as obs, so the brute force scores exactly what the HMM
				// sees.
				lp += (prev < 0 ? Math.log(prior[s]) : Math.log(trans[prev][s])) - 0.5 * Math.pow((x[i] - LEVELS[s]) / 0.3, 2);
				prev = s;
			}
			best = Math.max(best, lp);
		}
		assertEquals(best, new StandardHMM(trans, prior).logmax(o).first, 1e-9);
		assertEquals(best, new StandardHMM(trans, prior).logmaxsmall(o, 4).first, 1e-9);
	}
}

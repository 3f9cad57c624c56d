package legacy.bd.math.regression;

import static org.junit.Assert.*;

import org.junit.Test;

import legacy.bd.util.Triple;

/** Median polish as probe-set summarisation uses it: each array's value is overall effect plus its row effect. */
public class RobustRegressionTest {

	@Test
	public void medianPolishRecoversAdditiveEffectsDespiteOutlier() {
		double[] rows = { 0, 2, -1 }, cols = { 1, 0, 3, -2 };
		double[][] v = new double[3][4];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 4; j++)
				v[i][j] = 10 + rows[i] + cols[j];
		v[1][2] = 1000; // one wild probe
		double[][] copy = { v[0].clone(), v[1].clone(), v[2].clone() };
		Triple<Double, double[], double[]> fit = RobustRegression.medianPolish(v);
		for (int i = 0; i < 3; i++)
			assertEquals(10.5 + rows[i], fit.first + fit.second[i], 1e-9);
		for (int j = 0; j < 4; j++)
			assertEquals(cols[j] - cols[0], fit.third[j] - fit.third[0], 1e-9);
		assertArrayEquals(copy[1], v[1], 0); // input untouched
	}

	/** The scaled MAD estimates a normal standard deviation and ignores non-finite values. */
	@Test
	public void scaledMadIgnoresNonFinite() {
		double[] x = { 1, 2, 3, 4, 100, Double.NaN };
		// median 3, absolute deviations 2,1,0,1,97 -> median 1
		assertEquals(1.4826, RobustRegression.scaledMedianAbsoluteDeviation(x), 1e-12);
	}
}

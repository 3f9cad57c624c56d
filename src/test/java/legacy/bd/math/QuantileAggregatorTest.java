package legacy.bd.math;

import static org.junit.Assert.*;

import org.junit.Test;

/** Quantile normalisation as QuantileNormalization runs it: add every array, extract the profile, reshape each. */
public class QuantileAggregatorTest {

	@Test
	public void arraysShareOneDistributionAndKeepTheirOrder() {
		float[] a = { 3, 1, 2, 4 };
		float[] b = { 40, 10, 30, 20 };
		// Several arrays are added first; the profile is the mean of their quantiles.
		QuantileAggregator qa = new QuantileAggregator(10000);
		qa.add(a);
		qa.add(b);
		float[] profile = qa.extractProfile();
		// Smallest values 1 and 10 average 5.5; largest 4 and 40 average 22.
		assertEquals(5.5f, profile[0], 1e-4);
		assertEquals(22f, profile[profile.length - 1], 1e-4);
		// reshape overwrites the array in place.
		QuantileAggregator.reshape(profile, a);
		QuantileAggregator.reshape(profile, b);
		// mean quantiles of {1,2,3,4} and {10,20,30,40}: 5.5, 11, 16.5, 22, each in the array's own rank order
		assertArrayEquals(new float[] { 16.5f, 5.5f, 11f, 22f }, a, 1e-3f);
		assertArrayEquals(new float[] { 22f, 5.5f, 16.5f, 11f }, b, 1e-3f);
	}

	/** Missing values are left out of the quantiles and left in place; ties share their mean rank. */
	@Test
	public void missingValuesAndTies() {
		QuantileAggregator qa = new QuantileAggregator(101);
		qa.add(new float[] { 0, Float.NaN, 50, 100 });
		float[] profile = qa.extractProfile();
		// With 101 points, index 50 falls on the median of {0, 50, 100}.
		assertEquals(50f, profile[50], 1e-4);
		float[] v = { Float.NaN, 7, 7, 9, Float.POSITIVE_INFINITY };
		QuantileAggregator.reshape(profile, v);
		assertTrue(Float.isNaN(v[0]));
		assertEquals(Float.POSITIVE_INFINITY, v[4], 0);
		// The two 7s share the mean of the first two of three positions, a quarter of the way: 25;
		// 9 takes the top, 100.
		assertEquals(25f, v[1], 1e-3);
		assertEquals(25f, v[2], 1e-3);
		assertEquals(100f, v[3], 1e-3);
	}
}

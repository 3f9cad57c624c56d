package legacy.bd.util;

import static org.junit.Assert.*;

import org.junit.Test;

/** The sliding-window median the running-median methylation caller slides along each chromosome. */
public class RunningQuantileFilterTest {

	@Test
	public void windowMedianFollowsAddAndRemoveOldest() {
		RunningQuantileFilter f = new RunningQuantileFilter(0.5);
		assertTrue(Double.isNaN(f.value()));
		for (double v : new double[] { 5, 1, 5, 9 })
			f.add(v);
		// Rank 0.5 * (n - 1) with linear interpolation between neighbours: 1.5 of 1 5 5 9 gives 5.
		assertEquals(5.0, f.value(), 0); // 1 5 5 9
		f.remove(); // drops the first 5, not the smallest
		assertEquals(5.0, f.value(), 0); // 1 5 9
		f.remove();
		assertEquals(7.0, f.value(), 0); // 5 9
		assertEquals(2, f.size());
		RunningQuantileFilter q = new RunningQuantileFilter(0.25);
		for (double v : new double[] { 40, 10, 30, 20, 50 })
			q.add(v);
		// Rank 0.25 * 4 = 1 of 10 20 30 40 50 gives 20. After the removal, rank 0.75 gives 10 +
		// 0.75 * 10 = 17.5.
		assertEquals(20.0, q.value(), 0);
		q.remove();
		assertEquals(17.5, q.value(), 1e-12); // 10 20 30 50 at rank 0.75
	}
}

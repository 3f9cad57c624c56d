/*
 * Builds ContinuousSTACPValue tables from per-profile segment widths and checks their
 * overlap-count p-values: certain for segments as wide as the span, small and falling with the
 * count for short segments on a long span. ContinuousSTAC.PVal picks between two such tables by
 * where a region lies against a boundary position, and a progress object that reports cancellation
 * stops the construction.
 */
package legacy.bd.nexus.significance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.ui.CancelledException;

/**
 * STAC permutation p-values for the overlap count of randomly placed segments on one arm.
 */
public class ContinuousSTACTest {

	/**
	 * Gives each profile its own mutable list holding the same widths; widths(5, 10, 10) yields
	 * five lists of two 10-base segments.
	 */
	private static List<List<Double>> widths(int profiles, double... w) {
		List<List<Double>> result = new ArrayList<List<Double>>();
		for (int i = 0; i < profiles; i++)
			result.add(new ArrayList<Double>(Arrays.asList(Arrays.stream(w).boxed().toArray(Double[]::new))));
		return result;
	}

	@Test
	public void armWideSegmentsAlwaysOverlapAndShortOnesRarelyDo() throws Exception {
		// Widths equal to the last argument (1000) cover the whole span, so all five segments
		// overlap in every draw; the sparse table places two 10-base segments per profile on 1e6.
		ContinuousSTACPValue full = new ContinuousSTACPValue(widths(5, 1000), 200, 1000, new AbsorbingProgressDone());
		ContinuousSTACPValue sparse = new ContinuousSTACPValue(widths(5, 10, 10), 200, 1e6, new AbsorbingProgressDone());

		assertEquals(1, full.pvalue(5), 0);
		assertEquals(1, sparse.pvalue(0), 0);
		assertEquals(1, sparse.pvalue(1), 0);
		assertTrue(sparse.pvalue(3) < 0.05);
		for (int k = 1; k <= 5; k++)
			assertTrue(sparse.pvalue(k) <= sparse.pvalue(k - 1));
	}

	@Test
	public void regionUsesTheTableOfItsArm() throws Exception {
		ContinuousSTACPValue always = new ContinuousSTACPValue(widths(3, 500), 50, 500, new AbsorbingProgressDone());
		ContinuousSTACPValue rarely = new ContinuousSTACPValue(widths(3, 1), 50, 1e6, new AbsorbingProgressDone());
		// 500 splits the two tables: a region ending by 500 reads always, one starting at 500
		// reads rarely.
		ContinuousSTAC.PVal pv = new ContinuousSTAC.PVal(500, always, rarely);

		assertEquals(1, pv.pvalue(100, 400, 3), 0);
		assertEquals(rarely.pvalue(3), pv.pvalue(500, 900, 3), 0);
		// A region across the centromere takes the smaller p-value.
		assertEquals(rarely.pvalue(3), pv.pvalue(400, 600, 3), 0);
		assertTrue(rarely.pvalue(3) < 1);
	}

	@Test(expected = CancelledException.class)
	public void cancelledProgressStopsTheDraws() throws Exception {
		new ContinuousSTACPValue(widths(3, 10), 100, 1000, new AbsorbingProgressDone() {
			@Override
			public boolean isCancelled() {
				return true;
			}
		});
	}
}

package legacy.bd.nexus.significance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.util.DoubleList;
import legacy.bd.util.IntList;

/**
 * GISTIC-style scoring of gain profiles on one chromosome with probes every 10 bases over 0..1000.
 */
public class GisticTest {

	/**
	 * There are 100 probes, at 5, 15, ..., 995.
	 */
	private static List<IntList> probes() {
		int[] pos = new int[100];
		for (int i = 0; i < pos.length; i++)
			pos[i] = i * 10 + 5;
		return Collections.singletonList(new IntList(pos));
	}

	/** One sample gained (value 1) over [start, end), neutral elsewhere on 0..1000. */
	private static GenomePartition gain(int start, int end) {
		// The boundaries split 0..1000 into three segments valued 0, 1 and 0.
		IntList b = new IntList(new int[] { 0, start, end, 1000 });
		DoubleList v = new DoubleList(new double[] { 0, 1, 0 });
		return new GenomePartition(Collections.singletonList(b), Collections.singletonList(v));
	}

	@Test
	public void recurrentGainIsReportedAsRegionOfInterest() {
		List<GenomePartition> profiles = new ArrayList<GenomePartition>();
		for (int i = 0; i < 8; i++)
			profiles.add(gain(400 - 20 * i, 500 + 10 * i));
		profiles.add(gain(800, 900));

		Gistic.Result r = Gistic.computeSingle(profiles, probes(), new AbsorbingProgressDone());

		assertEquals(8, r.aggregate.maxValue(), 0);
		assertEquals(1, r.rois.size());
		Gistic.RegionOfInterest roi = r.rois.get(0);
		assertEquals(0, roi.chrom);
		assertEquals(400, roi.start);
		assertEquals(500, roi.end);
		assertEquals(8, roi.gscore, 0);
		assertTrue(roi.qvalue < 0.25);
		// Widened to the second-closest edge of the participating segments on each side.
		assertEquals(380, roi.expandedStart);
		assertEquals(510, roi.expandedEnd);
	}

	@Test
	public void scatteredGainsGiveNoRegion() {
		List<GenomePartition> profiles = new ArrayList<GenomePartition>();
		// The nine gains tile 0..900 without overlap, so the aggregate never exceeds 1.
		for (int i = 0; i < 9; i++)
			profiles.add(gain(i * 100, i * 100 + 100));

		Gistic.Result r = Gistic.computeSingle(profiles, probes(), new AbsorbingProgressDone());

		assertTrue(r.rois.isEmpty());
		assertTrue(r.minQBound() >= 0.25);
	}

	@Test
	public void qBoundsFollowBenjaminiHochbergAndOnlyStepDown() {
		// P(G >= g) = (10 - floor(g)) / 10 over 0..10; four observed G-scores, m = 4.
		Histogram tail = new Histogram(new double[] { .1, .1, .1, .1, .1, .1, .1, .1, .1, .1 }, 1).highTailSum();

		Gistic.ExplicitFunction q = Gistic.qbounds(tail, new DoubleList(new double[] { 9, 2, 8, 5 }));

		// Below the lowest observed score (2), q is 1.
		assertEquals(1, q.getValue(1), 0);
		assertEquals(.8 * 4 / 4, q.getValue(4), 1e-12);
		assertEquals(.5 * 4 / 3, q.getValue(5), 1e-12);
		assertEquals(.2 * 4 / 2, q.getValue(8), 1e-12);
		// At 9 the candidate .1 * 4 / 1 does not lower q, so the step at 8 holds.
		assertEquals(.2 * 4 / 2, q.getValue(9), 1e-12);
	}

	/** Only segments that touch the peak from inside are removed; one ending just before it stays. */
	@Test
	public void removingAPeakKeepsASegmentThatEndsJustBeforeIt() {
		// Sample 0 is gained only at position 0, just before the peak over positions 1..3, while
		// samples 1 and 2 touch the peak.
		double[][] profiles = { { 1, 0, 0 }, { 0, 1, 1 }, { 0, 1, 1 } };
		double[] aggregate = { 1, 2, 2 };

		Gistic.removeParticipatingSegments(aggregate, profiles, 1, 3);

		assertEquals(1, aggregate[0], 0);
		assertEquals(1, profiles[0][0], 0);
	}
}

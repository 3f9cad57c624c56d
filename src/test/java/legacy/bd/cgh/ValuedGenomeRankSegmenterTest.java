package legacy.bd.cgh;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.ConsoleProgress;

/** Log-ratio segmentation as RankSegmentationCallAlgorithm runs it. */
public class ValuedGenomeRankSegmenterTest {

	private static void probes(ValuedRegionListBuilder<Double> b, OrganismInfo org, int chr, int from, int to, double level, Random rnd) {
		// One 100-base probe every 10,000 bases, valued at level plus noise of sd 0.1.
		for (int pos = from; pos < to; pos += 10000)
			b.add(ValuedRegions.create(org, chr, pos, pos + 100, level + 0.1 * rnd.nextGaussian()));
	}

	private static ValuedGenomeRankSegmenter segmenter(double maxGap) {
		// 3 is the fewest probes a kept run may have.
		return new ValuedGenomeRankSegmenter(maxGap, 3, 1e-6, false, true);
	}

	private static void assertSegment(ValuedRegion<Double> s, int chr, double start, double end, double level) {
		assertEquals(chr, s.chromosome());
		assertEquals(start, s.start(), 0);
		assertEquals(end, s.end(), 0);
		// Levels are checked to 0.05, since the probes carry noise of sd 0.1.
		assertEquals(level, s.getValue(), 0.05);
	}

	/** A gain on chr2 comes out as its own segment; a flat chr1 is cut only at its centromere. */
	@Test
	public void segmentsGainAndSplitsAtCentromere() throws Exception {
		OrganismInfo org = SmallOrganism.create();
		Random rnd = new Random(7);
		ValuedRegionListBuilder<Double> b = ValuedRegionLists.create(org);
		// Probes are added out of position order, yet the segments come out sorted.
		probes(b, org, 1, 800000, 1200000, 1, rnd);
		probes(b, org, 0, 0, 3000000, 0, rnd);
		probes(b, org, 1, 0, 800000, 0, rnd);
		probes(b, org, 1, 1200000, 2000000, 0, rnd);
		ValuedRegionList<Double> segs = segmenter(1e6).segment(org, b.extract(), new ConsoleProgress(1));
		assertEquals(5, segs.size());
		// Outer ends reach the chromosome's ends rather than its first and last probe; the first
		// segment stops one base before the centromere at 500,000.
		assertSegment(segs.get(0), 0, 0, 499999, 0);
		assertSegment(segs.get(1), 0, 500000, 3000000, 0);
		// inner boundaries lie halfway between the last probe of one level and the first of the next
		assertSegment(segs.get(2), 1, 0, 795049, 0);
		assertSegment(segs.get(3), 1, 795050, 1195049, 1);
		assertSegment(segs.get(4), 1, 1195050, 2000000, 0);
	}

	/** A gap wider than the allowed spacing breaks a segment, and runs of fewer than 3 probes are left out. */
	@Test
	public void gapsBreakSegmentsAndShortRunsDrop() throws Exception {
		OrganismInfo org = SmallOrganism.create();
		Random rnd = new Random(3);
		ValuedRegionListBuilder<Double> b = ValuedRegionLists.create(org);
		probes(b, org, 1, 0, 500000, 0, rnd);
		// Only two probes, at 1,000,000 and 1,010,000, so this run is dropped.
		probes(b, org, 1, 1000000, 1020000, 0, rnd);
		probes(b, org, 1, 1500000, 2000000, 0, rnd);
		ValuedRegionList<Double> segs = segmenter(100000).segment(org, b.extract(), new ConsoleProgress(1));
		assertEquals(2, segs.size());
		// Next to a gap, a segment stops at its last probe's end, 490,000 + 100; at the chromosome
		// end it reaches 2,000,000.
		assertSegment(segs.get(0), 1, 0, 490100, 0);
		assertSegment(segs.get(1), 1, 1500000, 2000000, 0);
	}

	/** Probes whose midpoints lie within a base are merged to the median of their finite values; all-NaN ones vanish. */
	@Test
	public void combineMergesCoincidentProbes() throws Exception {
		OrganismInfo org = SmallOrganism.create();
		ValuedRegionListBuilder<Double> b = ValuedRegionLists.create(org);
		// Midpoints 150.5 and 150 are within a base, so all three probes here merge, spanning 100
		// to 200.5.
		b.add(ValuedRegions.create(org, 1, 100.5, 200.5, 3.0));
		b.add(ValuedRegions.create(org, 1, 100, 200, 1.0));
		b.add(ValuedRegions.create(org, 1, 100, 200, Double.NaN));
		b.add(ValuedRegions.create(org, 1, 5000, 5100, Double.NaN));
		ValuedRegionList<Double> combined = segmenter(1e6).combine(b.extract()).allRegions();
		assertEquals(1, combined.size());
		assertEquals(100.0, combined.get(0).start(), 0);
		assertEquals(200.5, combined.get(0).end(), 0);
		// The median of 3.0 and 1.0; the NaN is left out.
		assertEquals(2.0, combined.get(0).getValue(), 0);
	}

	/** Noise on over 46,000 probes, its values at two decimals so that many tie, stays one segment. */
	@Test
	public void manyTiedProbesStayOneSegment() {
		Random rnd = new Random(1);
		double[] values = new double[50000];
		// Rounding to hundredths makes values repeat often among 50,000 draws.
		for (int i = 0; i < values.length; i++) values[i] = Math.round(100 * rnd.nextGaussian()) / 100.0;
		double[] segs = RankSegmenter.call(values, 1e-6, 3, false);
		// Equal outputs everywhere mean no break was called.
		for (double s : segs) assertEquals(segs[0], s, 0);
	}
}

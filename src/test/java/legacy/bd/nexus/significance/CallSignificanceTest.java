package legacy.bd.nexus.significance;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.organsim.OrganismFolder;

/**
 * The significance of called regions: the call p-values of a sample's calls against its probes
 * (as the call details do), and the Markov-process p-value of term genes falling in selected
 * regions (as the enrichment tab does).
 */
public class CallSignificanceTest {
	@Rule public OrganismFolder folder = new OrganismFolder("Tsignif");

	/** Gains get the upper tail, losses the lower one; noise calls stay at 1 after the window count. */
	@Test
	public void gaussianPValuesOfCallsAgainstTheirProbes() {
		Organism org = folder.organism();
		ChromosomeRegion.setOrganism(org);
		// 200 probes 40 kb apart on chr1-3, noise sd 0.1; chr2 probes 60-139 +0.5, chr3 probes 100-199 -0.7
		ValuedRegionListBuilder<ChannelVal> probes = ValuedRegionLists.create(org);
		// A fixed seed keeps the noise, and therefore the p-values asserted below, the same on
		// every run.
		Random r = new Random(3);
		for (int c = 0; c < 3; c++)
			for (int i = 0; i < 200; i++) {
				// c is 0-based, so c == 1 is chr2 and c == 2 is chr3. The chr2 gain probes start
				// at 2410000 to 5570000, and the chr3 loss probes at 4010000 to 7970000.
				double v = 0.1 * r.nextGaussian() + (c == 1 && i >= 60 && i < 140 ? 0.5 : c == 2 && i >= 100 ? -0.7 : 0);
				probes.add(ValuedRegions.create(org, c, 10000 + i * 40000, 10060 + i * 40000, new ChannelVal(v, 0)));
			}
		ValuedRegionListBuilder<Integer> calls = ValuedRegionLists.create(org);
		calls.add(ValuedRegions.create(org, 0, 2000000, 2400000, 1)); // noise, ~10 probes
		calls.add(ValuedRegions.create(org, 1, 2400000, 5600000, 1)); // the gain
		calls.add(ValuedRegions.create(org, 1, 7000000, 7800000, -1)); // noise loss
		calls.add(ValuedRegions.create(org, 2, 4000000, 8000000, -1)); // the loss
		// No chr3 probe starts after 7970000, so this call spans no probe.
		calls.add(ValuedRegions.create(org, 2, 9500000, 9990000, 1)); // a "gain" over lost probes
		// One p-value comes back per call, in call order.
		double[] p = new BasicGaussianPValuer().callPValues(new ValuedGenome<Integer>(org, calls.extract()),
				new ValuedGenome<ChannelVal>(org, probes.extract()));
		assertEquals(5, p.length);
		assertEquals(1, p[0], 1e-6);
		assertTrue("gain " + p[1], p[1] < 1e-20);
		assertEquals(1, p[2], 1e-6);
		assertTrue("loss " + p[3], p[3] < 1e-20);
		assertEquals(1, p[4], 0);
	}

	/** A noise call over all of chr1, as large as any chromosome, is one test, not zero: p is not 0. */
	@Test
	public void callOverAWholeChromosomeIsCountedAsOneTest() {
		Organism org = folder.organism();
		ChromosomeRegion.setOrganism(org);
		ValuedRegionListBuilder<ChannelVal> probes = ValuedRegionLists.create(org);
		Random r = new Random(3);
		for (int c = 0; c < 2; c++)
			for (int i = 0; i < 50; i++)
				probes.add(ValuedRegions.create(org, c, 10000 + i * 40000, 10060 + i * 40000, new ChannelVal(0.1 * r.nextGaussian(), 0)));
		ValuedRegionListBuilder<Integer> calls = ValuedRegionLists.create(org);
		calls.add(ValuedRegions.create(org, 0, 0, 2100000, 1));
		double[] p = new BasicGaussianPValuer().callPValues(new ValuedGenome<Integer>(org, calls.extract()),
				new ValuedGenome<ChannelVal>(org, probes.extract()));
		assertTrue("p " + p[0], p[0] > 0.01);
	}

	/** Term genes all inside the selected regions are enriched; genes scattered over the genome aren't. */
	@Test
	public void markovSignificanceOfGenesInSelectedRegions() {
		Organism org = folder.organism();
		ChromosomeRegion.setOrganism(org);
		// The three selected regions on chr1 to chr3 add up to 7 Mb.
		MarkovProcessSignificance sig = new MarkovProcessSignificance(org, new ChromosomeRegion(org, 0, 1000000, 3000000),
				new ChromosomeRegion(org, 1, 2000000, 5000000), new ChromosomeRegion(org, 2, 6000000, 8000000));
		List<ChromosomeRegion> inside = new ArrayList<ChromosomeRegion>();
		inside.add(new ChromosomeRegion(org, 0, 2000000, 2001000));
		inside.add(new ChromosomeRegion(org, 1, 3000000, 3001000));
		inside.add(new ChromosomeRegion(org, 2, 7000000, 7001000));
		// The result is a distribution over how many of the genes fall inside, from 0 to n, so it
		// has n + 1 entries that sum to 1.
		double[] in = sig.probability(inside);
		assertEquals(4, in.length);
		assertEquals(1, sum(in, 0), 1e-9);
		// in[3] is the chance that all three genes fall inside.
		assertTrue("all three in " + in[3], in[3] < 0.01);

		List<ChromosomeRegion> scattered = new ArrayList<ChromosomeRegion>();
		// There are five genes at 9 Mb on chr1 to chr5, all outside the selection. The one on chr2
		// is then moved into its 2 to 5 Mb region, so exactly one gene is inside and sum(sc, 1) is
		// P(at least one).
		for (int c = 0; c < 5; c++)
			scattered.add(new ChromosomeRegion(org, c, 9000000, 9001000));
		scattered.set(1, new ChromosomeRegion(org, 1, 4000000, 4001000));
		double[] sc = sig.probability(scattered);
		assertEquals(6, sc.length);
		assertTrue("one of five in " + sum(sc, 1), sum(sc, 1) > 0.3);
		// Genes on a chromosome with no selected region still count against the same process.
		assertTrue(sum(sc, 1) < 1);
	}

	/**
	 * This is the tail sum of p from index from to the end.
	 */
	private static double sum(double[] p, int from) {
		double s = 0;
		for (int i = from; i < p.length; i++)
			s += p[i];
		return s;
	}
}

package legacy.bd.nexus.process;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Rule;
import org.junit.Test;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.cgh.segment.CNSnpValue;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.organsim.OrganismFolder;

/**
 * SNP-FASST3 segmentation, whose copy number states (HybridFasst3Model) weigh the B allele
 * frequencies too, on noisy probes of chr1-3 with one gain on chr2 too weak in log ratio to stand
 * out on its own, but with a clear allelic imbalance.
 */
public class SnpFasst3SegmenterTest {
	@Rule public OrganismFolder orgFolder = new OrganismFolder("TprocFasst3");

	@Test
	public void oneGainIsFoundWithItsBreakpointsAndLevels() throws Exception {
		Organism org = orgFolder.organism();
		ChromosomeRegion.setOrganism(org);
		// 200 probes 20 kb apart a chromosome, log ratio noise 0.15; on chr2 probes 80-139 gain 0.15
		// and their heterozygous frequencies split to 1/3 and 2/3. Every third SNP is homozygous.
		Random r = new Random(3);
		ValuedRegionListBuilder<CNSnpValue> probes = ValuedRegionLists.create();
		for (int c = 1; c <= 3; c++) {
			for (int i = 0; i < 200; i++) {
				boolean gain = c == 2 && i >= 80 && i < 140;
				double het = gain ? (i % 2 == 0 ? 1 / 3.0 : 2 / 3.0) : 0.5;
				// Every third SNP is homozygous: 0.0 on even i, 1.0 on odd.
				double baf = i % 3 == 0 ? (i % 2 == 0 ? 0.0 : 1.0) : het + 0.03 * r.nextGaussian();
				// Probe 79 ends at 1590050 and probe 80 starts at 1610000, giving the breakpoint
				// 1600025. The gain ends at 2800024, just before the midpoint 2800025 between
				// probe 139's end and probe 140's start.
				int pos = 10000 + 20000 * i;
				probes.add(ValuedRegions.create(ChromosomeRegion.create("chr" + c, pos, pos + 50),
					new CNSnpValue((gain ? 0.15 : 0) + 0.15 * r.nextGaussian(), baf)));
			}
		}
		SimpleSegmentCaller calls = new SimpleSegmentCaller(0.6, 0.2, -0.3, -1.0, -1.5,
			Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN);
		CNLOHParameters params = new CNLOHParameters(1000, 3, false, 1e-6,
			new CNSnpCaller(calls, 0.4, 500000, 0), 0.8, 0.85);
		SnpFasst3Segmenter seg = new SnpFasst3Segmenter(new GenderSpecificSnpCaller(params, Gender.Female, null, false),
			1e-6, 0.45, 0.5, 0.5);

		ValuedRegionList<CNSnpValue> segments = seg.segment(org, probes.extract(), new AbsorbingProgressDone());

		// chr1, chr2 before the gain, the gain, chr2 after it, and chr3.
		assertEquals(5, segments.size());
		// Breakpoints midway between the last unchanged and the first gained probe, and back.
		ValuedRegion<CNSnpValue> gain = segments.get(2);
		assertEquals("chr2:1600025-2800024", gain.getRegion().toString());
		assertEquals(0.15, gain.getValue().cn, 0.03);
		// Although the gained probes alternate 1/3 and 2/3, the segment reports 1/3.
		assertEquals(1 / 3.0, gain.getValue().balleleFreq, 0.01);
		for (int i : new int[]{0, 1, 3, 4}) {
			assertEquals(0, segments.get(i).getValue().cn, 0.02);
			// Unchanged segments get exactly 0.5, with no noise.
			assertEquals(0.5, segments.get(i).getValue().balleleFreq, 0);
		}
	}

	/** FASST on log ratios alone (same probes, gain 0.5): segmenting must end, not fill the states forever. */
	@Test(timeout = 20000)
	public void fasstSegmentsALogRatioGain() throws Exception {
		Organism org = orgFolder.organism();
		ChromosomeRegion.setOrganism(org);
		Random r = new Random(3);
		ValuedRegionListBuilder<Double> probes = ValuedRegionLists.create();
		for (int c = 1; c <= 3; c++)
			for (int i = 0; i < 200; i++) {
				int pos = 10000 + 20000 * i;
				probes.add(ValuedRegions.create(ChromosomeRegion.create("chr" + c, pos, pos + 50),
					(c == 2 && i >= 80 && i < 140 ? 0.5 : 0) + 0.1 * r.nextGaussian()));
			}
		SimpleSegmentCaller calls = new SimpleSegmentCaller(0.6, 0.2, -0.3, -1.0, -1.5,
			Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN);
		FasstSegmenter seg = new FasstSegmenter(1000000, 1e-6, 3, false, new GenderSpecificCaller(calls, Gender.Female, null, false));

		ValuedRegionList<Double> segments = seg.segment(org, probes.extract(), new AbsorbingProgressDone());

		assertEquals(5, segments.size());
		assertEquals("chr2:1600025-2800024", segments.get(2).getRegion().toString());
		assertEquals(0.5, segments.get(2).getValue(), 0.05);
	}
}

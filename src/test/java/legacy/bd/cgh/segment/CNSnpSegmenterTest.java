package legacy.bd.cgh.segment;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.SmallOrganism;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.ConsoleProgress;
import legacy.bd.nexus.process.CNLOHSegParameters;

/** Joint copy-number and B-allele-frequency segmentation as the CN-LOH process runs it. */
public class CNSnpSegmenterTest {

	/** A copy-neutral stretch with no heterozygous SNPs becomes one segment marked homozygous. */
	@Test
	public void findsCopyNeutralLossOfHeterozygosity() throws Exception {
		OrganismInfo org = SmallOrganism.create();
		ChromosomeRegion.setOrganism(org); // as opening a project does; segment regions are named through it
		Random rnd = new Random(11);
		ValuedRegionListBuilder<Double> cn = ValuedRegionLists.create(org), baf = ValuedRegionLists.create(org);
		for (int pos = 0; pos < 2000000; pos += 5000) {
			boolean loh = pos >= 800000 && pos < 1200000;
			int genotype = rnd.nextInt(4); // AA, AB, AB, BB
			// Outside the stretch, (genotype + 1) / 2 is integer division, 0, 1, 1, 2, halved to
			// 0, 0.5, 0.5, 1; inside, only 0 or 1.
			double b = loh ? (genotype < 2 ? 0 : 1) : (genotype + 1) / 2 / 2.0;
			cn.add(ValuedRegions.create(org, 1, pos, pos + 50, 0.1 * rnd.nextGaussian()));
			// Noise is clamped so the value stays a frequency in 0..1.
			baf.add(ValuedRegions.create(org, 1, pos, pos + 50, Math.min(1, Math.max(0, b + 0.03 * rnd.nextGaussian()))));
		}
		CNLOHSegParameters params = new CNLOHSegParameters(1e6, 5, false, 1e-3, 0.9, 0.95);
		ValuedRegionList<CNSnpValue> segs = CNSnpSegmenter.segment(new ValuedGenome<Double>(org, cn.extract()),
				new ValuedGenome<Double>(org, baf.extract()), org, params, new ConsoleProgress(1));
		int lohSegments = 0;
		for (ValuedRegion<CNSnpValue> s : segs) {
			assertEquals(1, s.chromosome());
			assertEquals(0, s.getValue().cn, 0.05);
			// Homozygous segments carry a marker value rather than a measured frequency.
			if (s.getValue().balleleFreq == CNSnpSegmenter.HOMOZYGOUS_VALUE) {
				lohSegments++;
				// Boundaries may be off by up to 15,000 bases, three probe spacings.
				assertEquals(800000, s.start(), 15000);
				assertEquals(1200000, s.end(), 15000);
			} else
				assertEquals(0.5, s.getValue().balleleFreq, 0.05);
		}
		assertEquals(1, lohSegments);
		// The segments cover 0 to chr2's end at 2,000,000, though the last probe ends at
		// 1,995,050.
		assertEquals(0, segs.get(0).start(), 0);
		assertEquals(2000000, segs.get(segs.size() - 1).end(), 0);
	}

	/** Probes with a copy number but no B-allele frequency leave the segment's frequency as it is. */
	@Test
	public void probesWithoutAlleleFrequencyKeepTheSegmentFrequency() throws Exception {
		OrganismInfo org = SmallOrganism.create();
		ValuedRegionListBuilder<CNSnpValue> b = ValuedRegionLists.create(org);
		// Three probes have frequency 0.4 and four have NaN.
		for (int i = 0; i < 7; i++)
			b.add(ValuedRegions.create(org, 1, i * 100, i * 100 + 50, new CNSnpValue(0, i < 3 ? 0.4 : Double.NaN)));
		CNSnpSegmenter segmenter = new CNSnpSegmenter(org, 1e6, 3, false, 3, 0.1, 0.9, 0.9, 1, 1);
		// 0 and 7 cover all seven probes; the result is 0.4, not NaN or a value pulled down by the
		// NaN probes.
		assertEquals(0.4, segmenter.extractSegmentValue(b.extract(), 0, 7).balleleFreq, 1e-9);
	}

	/** Candidate break points sit at the maxima of the score. */
	@Test
	public void candidateBreakPointsSitAtTheMaxima() {
		// Besides the peak at 1, the result holds 0 and 3, the start and the length of the score
		// array.
		assertEquals(Arrays.asList(0, 1, 3), AlternateCNAndSnpData.extractMaximums(new double[] { 0, 1, 0 }, 1, 0));
	}
}

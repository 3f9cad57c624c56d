package legacy.bd.nexus.ui.comparison;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.CallConstants;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.OrganismFolder;
import legacy.bd.util.Pair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two groups of four samples, saved with calls as after processing and loaded through CGHResults
 * as the Comparison tab does: only the first group gains chr2 2-5 Mb, every sample loses chr3
 * 4-8 Mb, and one sample of the second group loses chr1 1-2 Mb.
 */
public class ComparisonResultTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * No genes: only the call regions matter here.
	 */
	@Rule public OrganismFolder folder = new OrganismFolder("Tcomparison");

	private Sample sample(Organism org, String name, int... calls) throws Exception {
		ValuedRegionListBuilder<Integer> b = ValuedRegionLists.create(org);
		// Calls come in groups of four: chromosome index (0 is chr1), start, end, value. A length
		// that is not a multiple of 4 overruns the array.
		for (int i = 0; i < calls.length; i += 4) b.add(ValuedRegions.create(org, calls[i], calls[i + 1], calls[i + 2], calls[i + 3]));
		Sample s = new Sample(tmp.newFolder(), new DataDescriptor(name, "Agilent FE", new HashMap<String, String>(),
				new HashMap<String, String>()), org);
		// Saved under "calls" so CGHResults loads them as it does after processing.
		s.save("calls", b.extract(), ValuedRegionIO.intColumnizer);
		return s;
	}

	/** p-value and the two group counts of the matched region of the kind that holds pos. */
	private static String at(ComparisonResult r, String kind, String chrom, double pos) {
		// For each kind and chromosome, the two group lists run in step: index i is the same
		// region, and its value is the group's sample count. The p-values array is indexed the
		// same way.
		Pair.Of<ValuedRegionList<Integer>> p = r.entries.get(kind).get(chrom);
		for (int i = 0; i < p.first.size(); i++) {
			ValuedRegion<Integer> w = p.first.get(i);
			// Both ends are inclusive; the first region that holds pos wins.
			if (w.start() <= pos && pos <= w.end())
				return w.getValue() + ":" + p.second.get(i).getValue() + " p=" + r.getPValueResult().pvalues().get(kind).get(chrom)[i];
		}
		return "none";
	}

	@Test
	public void gainOfOneGroupOnlyIsTheSignificantRegion() throws Exception {
		Organism org = folder.organism();
		ChromosomeRegion.setOrganism(org);
		List<Sample> first = new ArrayList<Sample>(), second = new ArrayList<Sample>();
		for (int i = 0; i < 4; i++) {
			first.add(sample(org, "a" + i, 1, 2000000, 5000000, 1, 2, 4000000, 8000000, -1));
			second.add(i == 0 ? sample(org, "b" + i, 0, 1000000, 2000000, -1, 2, 4000000, 8000000, -1)
					: sample(org, "b" + i, 2, 4000000, 8000000, -1));
		}
		List<Sample> all = new ArrayList<Sample>(first);
		all.addAll(second);
		ComparisonResult r = new ComparisonResult(null, new CGHResults(all, null, new AbsorbingProgressDone()), first, second,
				new AbsorbingProgressDone());
		r.calculatePValues();
		String gain = CallConstants.getCallValueName(1), loss = CallConstants.getCallValueName(-1);
		assertFalse(r.hasAllelicEvents());
		// Four of four against none of four: two of the 70 splits are as extreme.
		assertEquals("4:0 p=" + 2.0 / 70, at(r, gain, "chr2", 3000000));
		// All eight samples lose chr3, so the groups cannot differ.
		assertEquals("4:4 p=1.0", at(r, loss, "chr3", 6000000));
		assertEquals("0:1 p=1.0", at(r, loss, "chr1", 1500000));
		// Every other region of either kind, in or out of a call, stays above 0.05.
		int significant = 0;
		for (String kind : new String[] { gain, loss })
			for (double[] ps : r.getPValueResult().pvalues().get(kind).values())
				for (double p : ps)
					if (p < 0.05) significant++;
		assertEquals(1, significant);
	}
}

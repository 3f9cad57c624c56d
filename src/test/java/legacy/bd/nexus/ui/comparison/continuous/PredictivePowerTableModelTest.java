/*
 * Runs PredictivePowerTableModel on a ContinuousComparisonData built as the frame builds it, with
 * no window and no views. Eight samples carry a numeric Score factor and one carries "n/a", and
 * each sample's calls are saved with it. The rows are checked at the default p threshold of 0.05
 * and again after the threshold model is raised to 1, which the table follows without a new model.
 */
package legacy.bd.nexus.ui.comparison.continuous;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.OrganismFolder;
import legacy.bd.nexus.ui.vis.GenomeChromosomeViewElement;
import legacy.bd.ui.DoubleModel;
import legacy.bd.util.Lists;
import legacy.bd.util.StringUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The predictive power comparison of ContinuousComparisonFrame.predictivePower without its window:
 * eight samples with a numeric factor, the four highest gain chr2 2-5 Mb, a mixed four lose chr3
 * 4-8 Mb, and one sample has no number. The data is made as the frame makes it.
 */
public class PredictivePowerTableModelTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public OrganismFolder folder = new OrganismFolder("Tcontinuous");

	@After
	public void closeProject() {
		// Clears the current project the test sets.
		Project.setCurrentProject(null, new AbsorbingProgressDone());
	}

	private Sample sample(Organism org, String name, String score, int... calls) throws Exception {
		ValuedRegionListBuilder<Integer> b = ValuedRegionLists.create(org);
		for (int i = 0; i < calls.length; i += 4) b.add(ValuedRegions.create(org, calls[i], calls[i + 1], calls[i + 2], calls[i + 3]));
		Map<String, String> none = new HashMap<String, String>();
		// The score goes in as the Score factor, which the comparison reads by that name.
		Sample s = new Sample(tmp.newFolder(), new DataDescriptor(name, Collections.singletonMap("Score", score), "Agilent FE",
				none, none, none), org);
		s.save("calls", b.extract(), ValuedRegionIO.intColumnizer);
		return s;
	}

	/** As in ContinuousComparisonFrame.predictivePower. */
	private static ContinuousComparisonData<MeanInfo> meanData(CGHResults res) {
		return new ContinuousComparisonData<MeanInfo>(res, "Score", new DoubleModel(0.05, 0, 1)) {
			PValueManager pvm;
			protected MeanInfo localValue(Set<Sample> samples, Map<Sample, Double> values) {
				// The manager is made once, from the values seen on the first call, and then
				// shared by every later region.
				if (pvm == null) pvm = new WithinClassSumOfSquaresPValueManager(Lists.toDouble(values.values()), 20000);
				return new MeanInfo(samples, values, pvm);
			}
			protected GenomeChromosomeViewElement createView(ContinuousComparisonEntry<MeanInfo> e) {
				return null;
			}
			public ContinuousComparisonTableModel createTableModel() {
				return new PredictivePowerTableModel(this);
			}
			public int pvalueColumnInd() { return 10; }
			protected boolean isRelevant(Sample val, String factor) {
				// Samples whose Score does not read as a number drop out; here that is the "n/a"
				// sample, which leaves eight.
				return !Double.isNaN(StringUtil.toDouble(val.getFactorValue(factor)));
			}
		};
	}

	private static List<String> rows(ContinuousComparisonTableModel<?> tm) {
		List<String> rows = new ArrayList<String>();
		for (int r = 0; r < tm.getRowCount(); r++) rows.add(tm.getValueAt(r, 1) + " " + tm.getValueAt(r, 0));
		return rows;
	}

	@Test
	public void gainOfTheHighScoresIsTheSignificantRegion() throws Exception {
		Organism org = folder.organism();
		ChromosomeRegion.setOrganism(org);
		Project.setCurrentProject(new Project(tmp.newFolder("p").getPath(), "Tcontinuous", OrganismFolder.BUILD),
				new AbsorbingProgressDone());
		List<Sample> samples = new ArrayList<Sample>();
		for (int i = 0; i < 8; i++) {
			// Samples 0-3 score high, and 0, 1, 4 and 5 carry the loss. So 0 and 1 get both
			// events, 2 and 3 only the gain, 4 and 5 only the loss, and 6 and 7 nothing.
			boolean high = i < 4, lost = i % 4 < 2;
			int[] gain = { 1, 2000000, 5000000, 1 }, loss = { 2, 4000000, 8000000, -1 };
			int[] calls = high && lost ? new int[] { 1, 2000000, 5000000, 1, 2, 4000000, 8000000, -1 } : high ? gain : lost ? loss : new int[0];
			// High scores are 10-13 and low ones 1-4, with means of 11.5 and 2.5 and a difference
			// of 9.
			samples.add(sample(org, "s" + i, String.valueOf(high ? 10 + i : i - 3), calls));
		}
		// The unscored sample also loses chr3 but is left out of the comparison.
		samples.add(sample(org, "unscored", "n/a", 2, 4000000, 8000000, -1));
		ContinuousComparisonData<MeanInfo> data = meanData(new CGHResults(samples, null, new AbsorbingProgressDone()));
		assertEquals(8, data.relevantSamples().size());
		ContinuousComparisonTableModel<MeanInfo> tm = new PredictivePowerTableModel(data);

		// Only the gain passes 0.05: the four highest of eight against the rest, two of 70 splits.
		assertEquals("[Gain chr2:2000000-5000000]", rows(tm).toString());
		// Four samples have the gain, and columns 5, 7 and 8 are the two means and their
		// difference.
		assertEquals(4, tm.getValueAt(0, 4));
		assertEquals(11.5, (Double) tm.getValueAt(0, 5), 1e-12);
		assertEquals(2.5, (Double) tm.getValueAt(0, 7), 1e-12);
		assertEquals(9.0, (Double) tm.getValueAt(0, 8), 1e-12);
		assertEquals(2.0 / 70, tm.getPValue(0), 1e-12);
		assertEquals(2.0 / 70, (Double) tm.getValueAt(0, PredictivePowerTableModel.PVALUE), 1e-12);
		// The in set has no order, so it is sorted by name before it is compared with s0-s3.
		assertEquals(samples.subList(0, 4), sorted(tm.getInOut(0).first));

		// Raising the threshold in the window brings in the mixed loss, not significant.
		data.pvalThresholdModel.setValue(1.0);
		assertEquals("[Gain chr2:2000000-5000000, Loss chr3:4000000-8000000]", rows(tm).toString());
		assertTrue(tm.getPValue(1) > 0.5);
		// Four of the eight carry the loss.
		assertEquals(4, tm.getValueAt(1, 6));
		assertFalse(tm.isGain(1));
		// In and out together hold eight samples, the number of relevant samples.
		assertEquals(8, tm.getInOut(1).first.size() + tm.getInOut(1).second.size());
	}

	private static List<Sample> sorted(Set<Sample> s) {
		List<Sample> l = new ArrayList<Sample>(s);
		Collections.sort(l, (a, b) -> a.name().compareTo(b.name()));
		return l;
	}
}

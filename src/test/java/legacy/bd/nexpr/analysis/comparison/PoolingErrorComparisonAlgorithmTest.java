package legacy.bd.nexpr.analysis.comparison;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import legacy.bd.math.Probability;
import legacy.bd.math.datamatrix.DefaultDataMatrix;
import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexcommon.data.FactorValue;
import legacy.bd.nexcommon.data.FactorValueSet;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.nexpr.model.SampleDataModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The pooled-error comparison with a window smaller than all probes: each probe's error is pooled
 * only over probes of similar intensity, walked from the dimmest up.
 */
public class PoolingErrorComparisonAlgorithmTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static FactorValueSet side(String value) {
		FactorValueSet set = new FactorValueSet(new String[] { "Group" });
		set.addFactorValue(new FactorValue("Group", value));
		return set;
	}

	@Test
	public void errorIsPooledOverProbesOfSimilarIntensity() {
		SampleDataModel model = new SampleDataModel(tmp.getRoot());
		List<Sample> samples = new ArrayList<Sample>();
		for (String n : new String[] { "L1", "L2", "R1", "R2" }) {
			model.addFactorAndValue(n, "Group", n.substring(0, 1));
			samples.add(model.getSample(n));
		}
		// intensities about 30, 1, 10 and 20; sums of squares 4, 4, 8 and 4, two dof each
		double[][] data = { { 31, 33, 29, 27 }, { 1, 3, -1, 1 }, { 10, 14, 8, 8 }, { 21, 23, 19, 17 } };
		double[][] changes = new double[1][4], pvalues = new double[1][4];
		// The window of 2 is smaller than the four probes, so pooling stays local to neighbouring
		// intensities.
		new PoolingErrorComparisonAlgorithm(2).computeValues(
				new DefaultDataMatrix<String, Sample>(Arrays.asList("d", "a", "b", "c"), samples, data),
				Collections.singletonList(new Comparison(side("L"), side("R"), Comparison.CUSTOM)), changes, pvalues);

		// Results follow the matrix row order (d, a, b, c), not intensity order, so d, the
		// brightest, is row 0. The change is L minus R: for d 32 - 28 = 4, for a 2 - 0 = 2.
		assertEquals(Arrays.toString(changes[0]), 4, changes[0][0], 1e-9);
		assertEquals(2, changes[0][1], 1e-9);
		// the dimmest probe keeps its own error (s2 = 2, 2 dof); the next pools with it (s2 = 12 / 4);
		// the two brightest pool with each other (s2 = 8 / 4), the dim ones having left the window
		assertEquals(Probability.twoTailedTtest(2, 2 / Math.sqrt(2)), pvalues[0][1], 1e-9);
		// With two samples a side, t = change / sqrt(s2 × (1/2 + 1/2)) = change / sqrt(s2). The
		// dof are the pooled ones, 2 or 4.
		assertEquals(Probability.twoTailedTtest(4, 4 / Math.sqrt(3)), pvalues[0][2], 1e-9);
		assertEquals(Probability.twoTailedTtest(4, 4 / Math.sqrt(2)), pvalues[0][3], 1e-9);
		assertEquals(Probability.twoTailedTtest(4, 4 / Math.sqrt(2)), pvalues[0][0], 1e-9);
	}
}

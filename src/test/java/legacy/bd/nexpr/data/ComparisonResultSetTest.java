/*
 * Builds a matrix of three probes by seven samples, in which tumor and normal samples alternate
 * and X belongs to neither side, and compares tumor against normal. It checks the per-probe
 * change, p-value, corrected value and regulation sign. It then checks the pooled-error variant
 * and what update reports when the parameters change.
 */
package legacy.bd.nexpr.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import legacy.bd.math.datamatrix.DefaultDataMatrix;
import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexcommon.data.FactorValue;
import legacy.bd.nexcommon.data.FactorValueSet;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.nexpr.model.SampleDataModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ComparisonResultSetTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static FactorValueSet side(String value) {
		FactorValueSet set = new FactorValueSet(new String[] { "Tissue" });
		set.addFactorValue(new FactorValue("Tissue", value));
		return set;
	}

	/** Tumor samples (left) and normal samples (right) interleaved, and one sample on neither side. */
	private ComparisonResultSet tumorVsNormal(ComparisonParameters params) {
		SampleDataModel model = new SampleDataModel(tmp.getRoot());
		String[] names = { "T1", "N1", "T2", "N2", "T3", "N3", "X" };
		List<Sample> samples = new ArrayList<Sample>();
		for (String n : names) {
			// X is "other", matching neither side, so its extreme values 100 and -100 must stay
			// out of every probe's statistics.
			model.addFactorAndValue(n, "Tissue", n.startsWith("T") ? "tumor" : n.startsWith("N") ? "normal" : "other");
			samples.add(model.getSample(n));
		}
		double[][] values = {
			{ 1, 4, 2, 5, 3, 6, 100 },
			{ 1, 2, 3, 3, 5, 4, -100 },
			{ 10, 1, 11, 2, 12, 3, 0 } };
		Comparison tumorVsNormal = new Comparison(side("tumor"), side("normal"), Comparison.CUSTOM);
		return new ComparisonResultSet(
				new DefaultDataMatrix<String, Sample>(Arrays.asList("p1", "p2", "p3"), samples, values),
				Collections.singletonList(tumorVsNormal), params);
	}

	@Test
	public void tTestPerProbeWithFdrCorrection() {
		ComparisonResultSet r = tumorVsNormal(new ComparisonParameters(0.05, 1, ComparisonResultSet.FDR, false, 0));
		// Changes are tumor mean minus normal mean: p1 (1+2+3)/3 - (4+5+6)/3 = -3, p2 3 - 3 = 0,
		// p3 11 - 2 = 9.
		assertEquals(-3.0, r.getValue(0, 0), 1e-9);
		assertEquals(0.0, r.getValue(0, 1), 1e-9);
		assertEquals(9.0, r.getValue(0, 2), 1e-9);
		// For p1 each group has variance 1, so t = 3 / sqrt(1/3 + 1/3) ≈ 3.67 with 4 degrees of
		// freedom.
		assertEquals(0.0213116, r.getPValue(0, 0), 1e-6);
		assertEquals(0.000385068, r.getPValue(0, 2), 1e-8);
		// Benjamini-Hochberg over the three probes
		assertEquals(0.0319675, r.getCorrectedValue(0, 0), 1e-6);
		assertEquals(1.0, r.getCorrectedValue(0, 1), 1e-9);
		assertEquals(0.00115520, r.getCorrectedValue(0, 2), 1e-7);
		assertEquals("Q-Value", r.corrLabel());
		// The signs follow the changes: p1 down, p3 up, and p2, with no change, gets 0.
		assertEquals(-1, r.getRegulation(0, 0, 1, 0.05));
		assertEquals(0, r.getRegulation(0, 1, 1, 0.05));
		assertEquals(1, r.getRegulation(0, 2, 1, 0.05));
	}

	@Test
	public void pooledErrorAndRecomputation() {
		// Sums of squares per probe are 2+2 for p1, 8+2 for p2 and 2+2 for p3, totalling 18 over 3
		// * 4 degrees of freedom.
		ComparisonResultSet r = tumorVsNormal(new ComparisonParameters(0.05, 1, ComparisonResultSet.NONE, true, 100));
		// a window larger than all the probes pools their error: s2 = 18 / 12, so t = 3 with 12 dof
		assertEquals(0.0110667, r.getPValue(0, 0), 1e-6);
		// With correction NONE the corrected value equals the p-value exactly.
		assertEquals(r.getPValue(0, 0), r.getCorrectedValue(0, 0), 0);
		// Changing only the first two parameters gives false. Turning pooling off gives true, and
		// the p-value reverts to the per-probe test.
		assertFalse(r.update(new ComparisonParameters(0.01, 2, ComparisonResultSet.NONE, true, 100)));
		assertTrue(r.update(new ComparisonParameters(0.05, 1, ComparisonResultSet.NONE, false, 100)));
		assertEquals(0.0213116, r.getPValue(0, 0), 1e-6);
	}
}

/*
 * Checks that QValueSignificanceResult builds q-value bounds from the wrapped p-values alone,
 * ranking all chromosomes of one kind together, and returns the same p-value map. The wrapped
 * qvalues throws, so the test fails if it is ever called.
 */
package legacy.bd.nexus.ui.comparison;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class QValueSignificanceResultTest {

	@Test
	public void qBoundsPoolTheChromosomesOfEachKind() {
		final Map<String, Map<String, double[]>> p = new HashMap<String, Map<String, double[]>>();
		p.put("Gain", new HashMap<String, double[]>());
		p.get("Gain").put("chr1", new double[] { 0.01, 0.04 });
		p.get("Gain").put("chr2", new double[] { 0.03 });
		p.put("Loss", new HashMap<String, double[]>());
		p.get("Loss").put("chr1", new double[] { 0.5 });
		SignificanceTestResult q = new QValueSignificanceResult(new SignificanceTestResult() {
			public boolean hasQBound() { return false; }
			public String resultType() { return "P-Value"; }
			public String resultMethod() { return "Hypergeometric"; }
			public Map<String, Map<String, double[]>> pvalues() { return p; }
			public Map<String, Map<String, double[]>> qvalues() { throw new UnsupportedOperationException(); }
			public ComparisonResult compRes() { return null; }
		});
		// Three Gain tests: 0.01 * 3, then 0.03 * 3 / 2 bounded by 0.04 * 3 / 3.
		assertArrayEquals(new double[] { 0.03, 0.04 }, q.qvalues().get("Gain").get("chr1"), 1e-12);
		// chr2's 0.03 ranks second of three, giving 0.045, which the next value bounds to 0.04.
		assertArrayEquals(new double[] { 0.04 }, q.qvalues().get("Gain").get("chr2"), 1e-12);
		// A lone Loss test keeps its p-value: 0.5 * 1 / 1.
		assertArrayEquals(new double[] { 0.5 }, q.qvalues().get("Loss").get("chr1"), 1e-12);
		assertSame(p, q.pvalues());
	}
}

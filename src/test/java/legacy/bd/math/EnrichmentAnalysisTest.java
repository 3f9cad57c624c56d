package legacy.bd.math;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** Tag enrichment of a selection and the q-values the enrichment table derives from it. */
public class EnrichmentAnalysisTest {

	@Test
	public void oneTailedEnrichmentAndQValues() {
		Map<String, Set<String>> tags = new HashMap<String, Set<String>>();
		// g0-g3 carry "t" and "all", g4-g7 only "all", and g8 only "rare": nine elements in all.
		for (int i = 0; i < 8; i++)
			tags.put("g" + i, new HashSet<String>(i < 4 ? Arrays.asList("t", "all") : Arrays.asList("all")));
		tags.put("g8", new HashSet<String>(Arrays.asList("rare")));
		EnrichmentAnalysis<String, String> ea = new EnrichmentAnalysis<String, String>(tags);
		// One test per distinct tag: "t", "all" and "rare".
		assertEquals(3, ea.numberOfTests());

		Map<String, EnrichmentAnalysis.Result> r = ea.analyze(new HashSet<String>(Arrays.asList("g0", "g1", "g2", "g3")));
		// all 4 tagged of 9 drawn in 4: C(4,4)C(5,0)/C(9,4) = 1/126
		assertEquals(1 / 126.0, r.get("t").pvalue, 1e-12);
		// totalSize counts every element with the tag, not only the selected ones.
		assertEquals(4, r.get("t").totalSize);
		assertEquals(4, r.get("t").present);
		// a tag missing from the selection counts as 0 present, P(X >= 0) = 1
		assertEquals(0, r.get("rare").present);
		assertEquals(1.0, r.get("rare").pvalue, 1e-12);
		// 4 of the 8 "all" elements: P(X >= 4) = C(8,4)/C(9,4)
		assertEquals(70 / 126.0, r.get("all").pvalue, 1e-12);

		// Benjamini-Hochberg keeps input order and is monotone in rank
		double[] q = MultipleTestCorrection.benjaminiHochberg(new double[] { 0.04, 0.01, 0.5, 0.03 });
		// Sorted 0.01, 0.03, 0.04, 0.5 times 4/rank gives 0.04, 0.06, 0.0533, 0.5; the running
		// minimum from the top turns 0.06 into 0.16/3.
		assertArrayEquals(new double[] { 0.16 / 3, 0.04, 0.5, 0.16 / 3 }, q, 1e-12);
	}
}

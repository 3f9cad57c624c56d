package legacy.bd.math;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.math.datamatrix.DefaultDataMatrix;

import org.junit.Test;

/**
 * The running sum of the comparison GSEA: between two members it falls once for each gene ranked
 * between them, so a set holding the top of the ranking scores positive whatever its size.
 */
public class GSEA_PTest {
	@Test
	public void setAtTopOfRankingScoresPositiveAndSetAtBottomNegative() throws Exception {
		// Genes 0-4 are high on the first side (gene 0 the most), genes 5-9 are flat.
		Random r = new Random(1);
		double[][] v = new double[10][12];
		List<String> genes = new ArrayList<String>();
		List<String> samples = new ArrayList<String>();
		double[] sides = new double[12];
		for (int s = 0; s < 12; s++) {
			samples.add("s" + s);
			sides[s] = s < 6 ? 1 : -1;
		}
		for (int g = 0; g < 10; g++) {
			genes.add("g" + g);
			// Gene g gets 10 - g on the first six samples plus small noise; the flat genes differ
			// only by noise.
			for (int s = 0; s < 12; s++) v[g][s] = (s < 6 && g < 5 ? 10 - g : 0) + 0.1 * r.nextGaussian();
		}
		GSEA_P gsea = new GSEA_P(new DefaultDataMatrix<String, String>(genes, samples, v),
				Arrays.asList(new int[] { 0, 1, 2, 3, 4 }, new int[] { 0, 1 }));
		double[] scores = gsea.compute(sides, new AbsorbingProgressDone())[0];
		assertTrue("top half " + scores[0], scores[0] > 0);
		assertTrue("top two " + scores[1], scores[1] > 0);
		// Swapping the sides reverses the ranking, so the same five genes now sit at the bottom.
		sides = new double[] { -1, -1, -1, -1, -1, -1, 1, 1, 1, 1, 1, 1 };
		scores = gsea.compute(sides, new AbsorbingProgressDone())[0];
		assertTrue("bottom half " + scores[0], scores[0] < 0);
	}
}

/*
 * Tests three hierarchical linkages and k-means on five one-dimensional points. distances() builds
 * the squared Euclidean matrix, each linkage turns it into four merges of (first, second, height),
 * and assertMerges checks them. All three linkages merge in the same order and differ only in the
 * heights of the last two merges. k-means reaches the points through an anonymous subclass that
 * maps each index to its vector.
 */
package legacy.bd.math.clustering;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import legacy.bd.framework.ConsoleProgress;
import legacy.bd.math.datamatrix.DataMatrixUtil;
import legacy.bd.math.datamatrix.DataVector;
import legacy.bd.math.datamatrix.DoubleDataVector;
import legacy.bd.util.IndList;
import legacy.bd.util.Pair;
import legacy.bd.util.Triple;

/**
 * Clustering as ClusteringDescriptor runs it: lower-triangular squared Euclidean distances of the
 * points 0, 1, 5, 7, 20, then the merges (leaf names 0-4, merge m named 5+m).
 */
public class ClusteringTest {

	private static List<DataVector<String>> points() {
		List<DataVector<String>> v = new ArrayList<DataVector<String>>();
		for (double x : new double[] { 0, 1, 5, 7, 20 })
			v.add(new DoubleDataVector<String>(new double[] { x }, Arrays.asList("x")));
		return v;
	}

	/**
	 * Squared distances, so points 0 and 1 are 1 apart and points 5 and 7 are 4 apart.
	 */
	private static double[][] distances() throws Exception {
		return DataMatrixUtil.allPairsDistances(points(), new Euclidean2Metric(), new ConsoleProgress(1));
	}

	/**
	 * The first two merges join single points, so their heights are the same for every linkage.
	 * Merge 0 becomes node 5 ({0,1}), merge 1 node 6 ({5,7}), merge 2 joins them as node 7, and
	 * the last merge adds leaf 4, the point at 20.
	 */
	private static void assertMerges(List<Triple<Integer, Integer, Double>> merges, double third, double last) {
		assertEquals(4, merges.size());
		assertMerge(merges.get(0), 0, 1, 1);
		assertMerge(merges.get(1), 2, 3, 4);
		assertMerge(merges.get(2), 5, 6, third);
		assertMerge(merges.get(3), 4, 7, last);
	}

	private static void assertMerge(Triple<Integer, Integer, Double> m, int a, int b, double height) {
		assertEquals(a, (int) m.first);
		assertEquals(b, (int) m.second);
		assertEquals(height, m.third, 1e-9);
	}

	@Test
	public void hierarchicalLinkages() throws Exception {
		// Single linkage takes the closest pair: (1-5)² = 16 and (20-7)² = 169. Average takes the
		// mean of all pairs: (25+49+16+36)/4 = 31.5 and (400+361+225+169)/4 = 288.75. Complete
		// takes the farthest pair: 49 and 400.
		assertMerges(SingleLinkageClustering.cluster(distances(), new ConsoleProgress(1)), 16, 169);
		assertMerges(new BruteForceAverageLinkage(distances(), new ConsoleProgress(1)).getMerges(), 31.5, 288.75);
		assertMerges(new BruteForceCompleteLinkage(distances(), new ConsoleProgress(1)).getMerges(), 49, 400);
	}

	/** k-means with k = 2 parts the far point from the rest; the radius is the largest distance to the mean. */
	@Test
	public void kMeansSeparatesFarPoint() throws Exception {
		final List<DataVector<String>> vecs = points();
		List<Pair<Double, List<Integer>>> clusters = new KMeans<Integer>(new Euclidean2Metric()) {
			protected DataVector getVector(Integer i) {
				return vecs.get(i);
			}
		}.clusterInds(new IndList(vecs.size()), 2, new ConsoleProgress(1));
		assertEquals(2, clusters.size());
		// The order of the two clusters is not fixed, so they are told apart by size.
		Pair<Double, List<Integer>> big = clusters.get(0).second.size() == 4 ? clusters.get(0) : clusters.get(1);
		Pair<Double, List<Integer>> small = big == clusters.get(0) ? clusters.get(1) : clusters.get(0);
		assertEquals(Arrays.asList(4), small.second);
		assertEquals(0.0, small.first, 0);
		assertEquals(new java.util.HashSet<Integer>(Arrays.asList(0, 1, 2, 3)), new java.util.HashSet<Integer>(big.second));
		// The mean of 0, 1, 5 and 7 is 3.25; the farthest points lie 3.75 from it, and the radius
		// is squared like the metric.
		assertEquals(3.75 * 3.75, big.first, 1e-9);
	}
}

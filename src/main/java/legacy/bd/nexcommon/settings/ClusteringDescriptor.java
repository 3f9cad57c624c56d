/*
 * Turns a list of data vectors into a Dendogram plus a suggested cut height, using the algorithm
 * label, metric label and cluster count stored here. K-Means groups vector indices, then builds a
 * synthetic binary merge list with makeKMeansTree and mergeAll so that flat clusters fit the same
 * Dendogram. The other labels compute all pairwise distances and pass them to the linkage chosen
 * in hCluster. The metric is built from the current label on each run, so setter changes apply to
 * the next call.
 */
package legacy.bd.nexcommon.settings;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.math.clustering.BruteForceAverageLinkage;
import legacy.bd.math.clustering.BruteForceCompleteLinkage;
import legacy.bd.math.clustering.Euclidean2Metric;
import legacy.bd.math.clustering.KMeans;
import legacy.bd.math.clustering.Metric;
import legacy.bd.math.clustering.PearsonMetric;
import legacy.bd.math.clustering.SingleLinkageClustering;
import legacy.bd.math.datamatrix.DataMatrixUtil;
import legacy.bd.math.datamatrix.DataVector;
import legacy.bd.nexcommon.clustering.Dendogram;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.CompletionException;
import legacy.bd.util.IndList;
import legacy.bd.util.Pair;
import legacy.bd.util.Triple;

public class ClusteringDescriptor {

	/**
	 * The labels double as keys and are compared with equals. The setters accept any string, and
	 * an unknown one fails with CompletionException only when clustering runs.
	 */
	public static final String KMEANS = "K-Means";
	public static final String COMPLETE = "Complete (Max) Hierarchical";
	public static final String SINGLE = "Single (Min) Hierarchical";
	public static final String AVERAGE = "Average Hierarchical";
	public static final String EUCLIDEAN = "Euclidean";
	public static final String PEARSON = "Pearson Correlation";
	
	public static final String[] algorithmCandidates = { SINGLE, AVERAGE, COMPLETE, KMEANS };
	public static final String[] metricCandidates = { EUCLIDEAN, PEARSON };

	private String algorithm;
	private String metric;
	private int clusterCount;

	/**
	 * The cluster count is used only by the K-Means path.
	 */
	public ClusteringDescriptor() {
		algorithm = AVERAGE;
		metric = PEARSON;
		this.clusterCount = 5;
		
	}
	
	public ClusteringDescriptor(String alg) {
		algorithm = alg;		
		metric = PEARSON;
		this.clusterCount = 5;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getMetric() {
		return metric;
	}

	public void setMetric(String metric) {
		this.metric = metric;
	}

	public int getClusterCount() {
		return clusterCount;
	}

	public void setClusterCount(int clusterCount) {
		this.clusterCount = clusterCount;
	}
	
	
	/**
	 * The returned Double is a cut height: the root height divided by 1.05 for K-Means, and 0.0
	 * for hierarchical clustering.
	 */
	public <T> Pair<Dendogram,Double> cluster(List<DataVector<T>> vecs, Progress progress) throws CancelledException {
		if (KMEANS.equals(algorithm)) {
			return kmeansCluster(vecs, progress);
		} 
		return hierarchicalCluster(vecs, progress);
	}

	private <T> Pair<Dendogram,Double> kmeansCluster(List<DataVector<T>> vecs, Progress progress) throws CancelledException {
		// KMeans works on Integer indices, and getVector maps each one back into vecs, so the
		// cluster lists hold positions in vecs.
		List<Pair<Double, List<Integer>>> clusters = new KMeans(distanceMeasure()) {
			@Override
			protected DataVector getVector(Object value) {
				return vecs.get((Integer) value);
			}
		}.clusterInds(new IndList(vecs.size()), clusterCount, progress);
		
		Dendogram dend = new Dendogram(makeKMeansTree(clusters, vecs.size()));
		// With two or more clusters the root is the top merge at 1.1 times the largest cluster
		// height, so dividing by 1.05 cuts just below it. A largest height of 5 gives a top of 5.5
		// and a cut of about 5.24, which restores the K-Means clusters.
		double cutPoint = dend.root().value().distance/1.05;
		return Pair.create(dend, cutPoint);
	}

	/**
	 * Leaves are numbered 0..size-1 and merges take numbers from size upward. Each non-empty
	 * cluster is merged internally at its own height, then the cluster roots are merged at 1.1
	 * times the largest height.
	 */
	private ArrayList<Triple<Integer,Integer,Double>> makeKMeansTree(List<Pair<Double,List<Integer>>> clusters, int size) {
		List<Integer> roots = new ArrayList<Integer>();
		int nextInd = size;
		double largestDist = 0;
		ArrayList<Triple<Integer, Integer, Double>> result = new ArrayList<Triple<Integer, Integer, Double>>();
		
		for(Pair<Double,List<Integer>> clust : clusters) {
			if (clust.second.size() > 0) {
				double height = clust.first;
				largestDist = Math.max(largestDist, height);
				Pair<Integer, List<Triple<Integer, Integer, Double>>> subtree = mergeAll(clust.second, nextInd, height);
				// mergeAll uses one node number per merge, so nextInd advances by the merge count.
				nextInd += subtree.second.size();
				roots.add(subtree.first);	
				result.addAll(subtree.second);
			}
		}
		
		if (largestDist == 0)  // all cluster heights are 0
			largestDist = 1.0;  
		// The 1.0 fallback keeps the top merge strictly above zero-height clusters and keeps the
		// cut height positive.
		double topHeight = 1.1 * largestDist;
		
		Pair<Integer,List<Triple<Integer, Integer, Double>>> topLevel = mergeAll(roots, nextInd, topHeight);
		result.addAll(topLevel.second);
		return result;
	}

	/**
	 * Pairs neighbours into a balanced binary tree with every merge at one height, and returns the
	 * root number together with the merges. With [a,b,c] and nextInd 10, pass one merges a and b
	 * into 10 and carries c; pass two merges 10 and c into 11. The result is root 11 with two
	 * merges. A single value is its own root, and vals must not be empty.
	 */
	private Pair<Integer, List<Triple<Integer, Integer, Double>>> mergeAll(List<Integer> vals, int nextInd, double height) {
		List<Integer> nextList = new ArrayList<Integer>(vals.size());
		List<Integer> current = new ArrayList<Integer>(vals);
		List<Triple<Integer, Integer, Double>> result = new ArrayList<Triple<Integer, Integer, Double>>(vals.size());
		
		while(current.size() > 1) {
			for(int i=1;i < current.size();i+=2) {
				result.add(Triple.create(current.get(i-1), current.get(i), height));
				nextList.add(nextInd++);
			}
			if (current.size() % 2 == 1) 
				nextList.add(current.get(current.size()-1));
			current.clear();
			current.addAll(nextList);
			nextList.clear();
		}
		
		return Pair.create(current.get(0), result);
	}
	
	


	private <T> Pair<Dendogram,Double> hierarchicalCluster(List<DataVector<T>> vecs, Progress progress) throws CancelledException {
		// The first 70% of progress covers the distance matrix and the last 30% covers the
		// linkage.
		double distanceWeight = 0.7;
		double[][] distances = DataMatrixUtil.allPairsDistances(vecs, distanceMeasure(), new MapProgress(progress, 0.0, distanceWeight));	
		return Pair.create(new Dendogram(hCluster(distances, new MapProgress(progress, distanceWeight, 1.0 - distanceWeight))), 0.0);
	}
	
	public <T> double[] distancesTo(List<DataVector<T>> vecs, DataVector<T> v) {
		return DataMatrixUtil.distances(vecs, v, distanceMeasure());
	}
	
	private ArrayList<Triple<Integer, Integer, Double>> hCluster(double[][] distances, Progress progress) throws CancelledException {
		if (SINGLE.equals(algorithm)) {
			return SingleLinkageClustering.cluster(distances, progress);
		} else if (AVERAGE.equals(algorithm)) {
			return new BruteForceAverageLinkage(distances, progress).getMerges();
		} else if (COMPLETE.equals(algorithm)) {		
			return new BruteForceCompleteLinkage(distances, progress).getMerges();
		}
		throw new CompletionException("Unknown clustering algorithm "+algorithm);
	}

	

	
	/**
	 * Builds a new Metric on each call; an unrecognised label throws CompletionException.
	 */
	public Metric distanceMeasure() {
		if (PEARSON.equals(metric)) {
			return new PearsonMetric();
		} else if (EUCLIDEAN.equals(metric)) {
			return new Euclidean2Metric();
		}
		throw new CompletionException("Unknown distance metric "+metric);
	}





}

/*
 * Keeps three clustering descriptors: one for samples, one for small probe sets and one for large
 * probe sets. A row-count threshold decides which probe descriptor to use. The settings convert to
 * and from a map with one nested map per descriptor plus the threshold. The clustering and
 * distance methods hand the matrix columns (samples) or rows (probes) to the chosen descriptor.
 */
package legacy.bd.nexpr.settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import legacy.bd.framework.Progress;
import legacy.bd.io.HierarchicalSettable;
import legacy.bd.io.HierarchicalSettings;
import legacy.bd.math.datamatrix.DataMatrix;
import legacy.bd.math.datamatrix.DataMatrixUtil;
import legacy.bd.math.datamatrix.DataSubMatrix;
import legacy.bd.math.datamatrix.DoubleDataVector;
import legacy.bd.nexcommon.Factored;
import legacy.bd.nexcommon.clustering.Dendogram;
import legacy.bd.nexcommon.settings.ClusteringDescriptor;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.Array;
import legacy.bd.util.IntList;
import legacy.bd.util.Pair;

public class ClusteringSettings implements HierarchicalSettable {
	
	private static final String ALGORITHM = "Algorithm";
	private static final String METRIC = "Metric";
	private static final String CLUSTER_COUNT = "Clusters";
	private static final String PROBE_LARGE_SMALL_THRESHOLD = "Probe Large Small Threshold";
	
	private static final String SAMPLE = "Sample Clustering";
	private static final String SMALL_PROBE = "Small Probe Set Clustering";
	private static final String LARGE_PROBE = "Large Probe Set Clustering";
	
	private ClusteringDescriptor sampleDesc = new ClusteringDescriptor();
	/**
	 * Only the large probe-set descriptor is created with K-Means; the other two take the
	 * descriptor's no-argument setup.
	 */
	private ClusteringDescriptor largeProbeDesc = new ClusteringDescriptor("K-Means");
	private ClusteringDescriptor smallProbeDesc = new ClusteringDescriptor();
	
	/**
	 * A matrix with more rows than this uses largeProbeDesc.
	 */
	private int largeSmallThreshold = 500;
	
	public ClusteringDescriptor sampleDesc() {
		return sampleDesc;
	}
	
	public ClusteringDescriptor largeProbeDesc() {
		return largeProbeDesc;
	}
	
	public ClusteringDescriptor smallProbeDesc() {
		return smallProbeDesc;
	}
	
	public int getLargeSmallThreshold() {
		return largeSmallThreshold;
	}
	
	public void setLargeSmallThreshold(int thresh) {
		largeSmallThreshold = thresh;
	}
	
	public ClusteringDescriptor probeDesc(DataMatrix<Factored, Sample> data) {
		// The comparison is strict: with the threshold at 500, a 500-row matrix uses the small
		// descriptor and a 501-row matrix uses the large one.
		return data.rows() > largeSmallThreshold ? largeProbeDesc() : smallProbeDesc();
	}

	@Override
	public Map<String, Object> getSettings() {
		Map<String, Object> result = new HashMap<String, Object>();
		// The literal keys are the same strings as SAMPLE, SMALL_PROBE and LARGE_PROBE, and
		// setSettings reads them back under the same names.
		result.put("Sample Clustering", getSettings(sampleDesc));
		result.put("Small Probe Set Clustering", getSettings(smallProbeDesc));
		result.put("Large Probe Set Clustering", getSettings(largeProbeDesc));
		result.put(PROBE_LARGE_SMALL_THRESHOLD, largeSmallThreshold);
		return result;
	}
	
	private Map<String, Object> getSettings(ClusteringDescriptor desc) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put(ALGORITHM, desc.getAlgorithm());
		result.put(METRIC, desc.getMetric());
		// Each nested map holds the algorithm, metric and cluster count under ALGORITHM, METRIC
		// and CLUSTER_COUNT.
		result.put(CLUSTER_COUNT, desc.getClusterCount());
		return result;
	}

	@Override
	public void setSettings(Map settings) {
		// A null map changes nothing. A missing nested map is skipped, and a missing threshold
		// keeps its current value.
		if (settings != null) {
			setSettings(settings.get("Sample Clustering"), sampleDesc);
			setSettings(settings.get("Small Probe Set Clustering"), smallProbeDesc);
			setSettings(settings.get("Large Probe Set Clustering"), largeProbeDesc);
			largeSmallThreshold = HierarchicalSettings.getInt(settings, PROBE_LARGE_SMALL_THRESHOLD, largeSmallThreshold);
		}
	}
	
	private void setSettings(Object s, ClusteringDescriptor desc) {
		// A value that is not a Map is ignored. Algorithm and metric are read against the listed
		// candidates, with the descriptor's current value passed as the fallback.
		if (s != null && s instanceof Map) {
			Map settings = (Map) s;
			
			// The candidate sets are rebuilt from ClusteringDescriptor's arrays on each call.
			Set<String> algorithmOptions = new HashSet<String>(Arrays.asList(ClusteringDescriptor.algorithmCandidates));
			Set<String> metricOptions = new HashSet<String>(Arrays.asList(ClusteringDescriptor.metricCandidates));
			
			
			desc.setAlgorithm(HierarchicalSettings.getFromOptions(settings, ALGORITHM, algorithmOptions, desc.getAlgorithm()));
			desc.setMetric(HierarchicalSettings.getFromOptions(settings, METRIC, metricOptions, desc.getMetric()));
			desc.setClusterCount(HierarchicalSettings.getInt(settings, CLUSTER_COUNT, desc.getClusterCount()));
		}
	}
	
	
	public Pair<Dendogram, Double> clusterSamples(DataMatrix<Factored, Sample> data, Progress progress) throws CancelledException {
		// Clusters the columns, which are the samples, with the sample descriptor.
		return sampleDesc().cluster(data.colsAsList(), progress);
	}
	
	/**
	 * Computes the distance from each sample column to a signature. Only rows whose headers are
	 * keys of the signature are kept, so signature entries missing from the data are dropped.
	 * These rows form a sub-matrix over all columns.
	 */
	public <T> double[] distanceToSamples(DataMatrix<T, Sample> data, Map<T, Double> signature) {
		IntList inds = DataMatrixUtil.inds(data.rowHeaders(), signature.keySet());
		DataMatrix<T, Sample> sub = new DataSubMatrix<T, Sample>(data, inds.toIntArray(), Array.indArray(data.cols()));
		
		double[] values = new double[inds.size()];
		ArrayList<T> labels = new ArrayList<T>(inds.size());
		
		for (int i = 0; i < inds.size(); i++) {
			// Labels come from the kept rows in sub-matrix order, so the signature vector lines up
			// entry by entry with the sub-matrix rows.
			T label = data.rowHeaders().get(inds.get(i));
			labels.add(label);
			values[i] = signature.get(label);
		}
		DoubleDataVector<T> signatureVector = new DoubleDataVector<T>(values, labels);
		
		// The distance uses the sample descriptor's settings, not a probe descriptor's.
		return sampleDesc().distancesTo(sub.colsAsList(), signatureVector);
	}
	
	
	public Pair<Dendogram, Double> clusterProbes(DataMatrix<Factored, Sample> data, Progress progress) throws CancelledException {
		// The descriptor is chosen by the matrix's row count, following probeDesc.
		ClusteringDescriptor desc = probeDesc(data);
		return desc.cluster(data.rowsAsList(), progress);
	}
	
	

}

/*
 * Clusters samples by their probe-level values. The static factories fix one of four algorithm
 * names, and only K-Means carries a cluster count. cluster() loads a probe-by-sample matrix
 * through ProbeData and hands its sample columns to a Euclidean ClusteringDescriptor. The matrix
 * and result stay in fields for the getters, which return null until cluster() has run.
 */
package legacy.bd.nexmeth.cluster;

import java.io.IOException;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.math.datamatrix.DataMatrix;
import legacy.bd.nexcommon.clustering.Dendogram;
import legacy.bd.nexcommon.settings.ClusteringDescriptor;
import legacy.bd.nexus.cluster.AbstractClustering;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.ui.CGHDisplayModel;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

public class MethClustering extends AbstractClustering {
    private static final String CLUSTER_COUNT_PARAM = "Cluster Count";

    /**
     * Dendogram paired with a Double from ClusteringDescriptor.cluster; each cluster() call
     * replaces it.
     */
    private Pair<Dendogram, Double> result;
    private DataMatrix<ChromosomeRegion, Sample> data;

    public static MethClustering kMeans() {
        MethClustering kMeans = new MethClustering("K-Means");
        // Default of 5 clusters. cluster() passes a count only when this parameter exists, so the
        // hierarchical variants never send one.
        kMeans.paramValues.addParamValue(CLUSTER_COUNT_PARAM, 5);
        return kMeans;
    }

    public static MethClustering averageLinkage() {
        return new MethClustering("Average Hierarchical");
    }

    public static MethClustering completeLinkage() {
        return new MethClustering("Complete (Max) Hierarchical");
    }

    public static MethClustering singleLinkage() {
        return new MethClustering("Single (Min) Hierarchical");
    }

    private MethClustering(String name) {
        super(name);
    }

    public String getType() {
        return "MethClustering";
    }

    public DataMatrix<ChromosomeRegion, Sample> getData() {
        return data;
    }

    public Pair<Dendogram, Double> getClusterResult() {
        return result;
    }

    public void cluster(CGHDisplayModel model, Progress progress) throws CancelledException {
        // Fills the inherited samples field; this sorted order fixes the column order of the
        // matrix built below.
        samples = model.sortedSamples();

        // Set up the ClusteringDescriptor
        ClusteringDescriptor desc = new ClusteringDescriptor();
        desc.setMetric("Euclidean");
        desc.setAlgorithm(getName());
        if (paramValues.paramExists(CLUSTER_COUNT_PARAM)) {
            desc.setClusterCount(paramValues.getIntValue(CLUSTER_COUNT_PARAM));
        }

        // Extract and combine probe data
        progress.setText("Loading probe data");
        try {
            data = ProbeData.create(samples, new MapProgress(progress, 0, 0.5));
        } catch (IOException ioe) {
            // Rethrown unchecked because cluster() declares only CancelledException.
            throw new CompletionException(ioe);
        }

        // Compute clusters
        progress.setText("Computing clusters");
        // Each column is one sample, so samples rather than probes are grouped; progress here is
        // mapped from 0.5 onward.
        result = desc.cluster(data.colsAsList(), new MapProgress(progress, 0.5, 0.5));
    }
}

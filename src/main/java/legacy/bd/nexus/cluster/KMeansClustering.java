/*
 * K-means variant of the copy-number clustering. It splits the sample vectors into the number of
 * groups set by the Cluster Count parameter, and getResults maps each sample to its cluster
 * number, counted from 1.
 */
package legacy.bd.nexus.cluster;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import legacy.bd.framework.Progress;
import legacy.bd.math.clustering.KMeans;
import legacy.bd.nexus.data.Sample;
import legacy.bd.ui.CancelledException;

public class KMeansClustering
        extends AbstractCNClustering {
    /* public constants */
    public static final String CLUSTER_COUNT_PARAM = "Cluster Count";

    private Collection<Set<Integer>> clusters;

    public KMeansClustering() {
        super("K-Means");

        // The default is 5 groups.
        paramValues.addParamValue(CLUSTER_COUNT_PARAM, 5);
    }

    protected void generateClusters(Progress progress)
            throws CancelledException {
        clusters = KMeans.euclideanCluster(locations,
                                           paramValues.getIntValue(CLUSTER_COUNT_PARAM),
                                           100, progress);
    }

    /**
     * clusters is null until cluster has run.
     */
    public Map<Sample,Integer> getResults() {
        return createResult(clusters, samples);
    }

    public String getType() {
        return KMEANS_CLUSTERING;
    }
}

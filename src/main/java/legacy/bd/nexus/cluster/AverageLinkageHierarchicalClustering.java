/*
 * Hierarchical clustering named Average Linkage Hierarchical, whose merges come from
 * BruteForceAverageLinkage run over the lower-triangular distance matrix.
 */
package legacy.bd.nexus.cluster;

import java.util.List;

import legacy.bd.framework.Progress;
import legacy.bd.math.clustering.BruteForceAverageLinkage;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.Triple;

public class AverageLinkageHierarchicalClustering
    extends AbstractHierarchicalClustering {
    public AverageLinkageHierarchicalClustering() {
        super("Average Linkage Hierarchical");
    }

    protected List<Triple<Integer,Integer,Double>> extractTree(double[][] dists,
                                                               Progress progress)
        throws CancelledException {
        return new BruteForceAverageLinkage(dists, progress).getMerges();
    }
}

/*
 * Hierarchical clustering named Complete Linkage Hierarchical, whose merges come from
 * BruteForceCompleteLinkage run over the lower-triangular distance matrix.
 */
package legacy.bd.nexus.cluster;

import java.util.List;

import legacy.bd.framework.Progress;
import legacy.bd.math.clustering.BruteForceCompleteLinkage;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.Triple;

public class CompleteLinkageHierarchicalClustering
    extends AbstractHierarchicalClustering {
    public CompleteLinkageHierarchicalClustering() {
        super("Complete Linkage Hierarchical");
    }

    protected List<Triple<Integer,Integer,Double>> extractTree(double[][] dists,
                                                               Progress progress)
        throws CancelledException {
        return new BruteForceCompleteLinkage(dists, progress).getMerges();
    }
}

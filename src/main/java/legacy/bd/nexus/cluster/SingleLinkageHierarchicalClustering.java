/*
 * Hierarchical clustering named Single Linkage Hierarchical, whose merges come from
 * SingleLinkageClustering.cluster over the lower-triangular distance matrix.
 */
package legacy.bd.nexus.cluster;

import java.util.List;

import legacy.bd.framework.Progress;
import legacy.bd.math.clustering.SingleLinkageClustering;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.Triple;

public class SingleLinkageHierarchicalClustering
    extends AbstractHierarchicalClustering {
    public SingleLinkageHierarchicalClustering() {
        super("Single Linkage Hierarchical");
    }

    protected List<Triple<Integer,Integer,Double>> extractTree(double[][] dists,
                                                               Progress progress)
        throws CancelledException {
        return SingleLinkageClustering.cluster(dists, progress);
    }
}

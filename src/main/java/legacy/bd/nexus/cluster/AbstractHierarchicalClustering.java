/*
 * Adds a hierarchical step to the copy-number clustering: distances between the sample vectors are
 * computed, and a subclass turns them into the list of merges that getTrees returns.
 */
package legacy.bd.nexus.cluster;

import java.util.List;

import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.Triple;

public abstract class AbstractHierarchicalClustering extends AbstractCNClustering {
    /**
     * Null until generateClusters has run.
     */
    private List<Triple<Integer,Integer,Double>> trees;

    public AbstractHierarchicalClustering(String name) {
        super(name);
    }

    protected void generateClusters(Progress progress)
            throws CancelledException {
        // The two MapProgress wrappers share the parent progress, the first starting at 0.0 and
        // the second at 0.5.
        double[][] dists = createDistances(locations, new MapProgress(progress, 0.0, 0.5));
        trees = extractTree(dists, new MapProgress(progress, 0.5, 0.5));
    }

    public String getType() {
        return HIERARCHICAL;
    }

    public List<Triple<Integer,Integer,Double>> getTrees() {
        return trees;
    }

    /**
     * Receives the lower-triangular matrix built by createDistances.
     */
    protected abstract List<Triple<Integer,Integer,Double>> extractTree(double[][] dists,
                                                                        Progress progress)
            throws CancelledException;
}

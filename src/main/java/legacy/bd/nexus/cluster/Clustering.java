/*
 * Contract for a clustering algorithm: it runs on a display model with progress and cancellation,
 * exposes a name, a type constant and its parameters, and exports itself as an XML element.
 */
package legacy.bd.nexus.cluster;

import legacy.bd.framework.Progress;
import legacy.bd.nexus.ui.CGHDisplayModel;
import legacy.bd.ui.CancelledException;
import legacy.bd.ui.table.ParamValues;

import org.w3c.dom.Element;

/**
 * Interface for Clustering
 */
public interface Clustering {
    /* public constants */
    public static final String HIERARCHICAL = "HierarchicalClustering";
    public static final String METH_CLUSTERING = "MethClustering";
    public static final String KMEANS_CLUSTERING = "KMeansClustering";

    public void cluster(CGHDisplayModel model, Progress progress)
            throws CancelledException;
    public String getName();
    public void setParamValues(ParamValues pv); // value for each param
    public ParamValues getParamValues();
    public Element getClusteringAlgoNode();
    /**
     * The shown hierarchical and k-means classes return HIERARCHICAL and KMEANS_CLUSTERING.
     */
    public String getType();
}

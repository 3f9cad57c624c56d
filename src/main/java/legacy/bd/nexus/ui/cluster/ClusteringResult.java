package legacy.bd.nexus.ui.cluster;

import java.util.Map;

import legacy.bd.nexmeth.cluster.MethClustering;
import legacy.bd.nexus.cluster.AbstractHierarchicalClustering;
import legacy.bd.nexus.cluster.Clustering;
import legacy.bd.nexus.cluster.KMeansClustering;
import legacy.bd.nexus.data.Sample;

/**
 * This class is currently a delegator that queries the specific clustering type
 * to get the results (class-to-sample mapping).
 * 
 */
public class ClusteringResult {

        /**
         * Gets the clustering results.
         *
         * @return the class-to-samples mapping
         */
        public Map<Sample, Integer> getResults(Clustering clustering) {
                // Dispatch is by the type string, not the Java class; an unknown type falls
                // through to the exception.
                if ("HierarchicalClustering".equals(clustering.getType())) {
                        return new HierarchicalClusteringResults().getResults((AbstractHierarchicalClustering) clustering);
                } else if ("KMeansClustering".equals(clustering.getType())) {
                        return((KMeansClustering) clustering).getResults();
                } else if ("MethClustering".equals(clustering.getType())) {
                        return new MethClusteringResults().getResults((MethClustering) clustering);
                }
                throw new UnsupportedOperationException("Clustering of type " + clustering.getType() + " is "
                                + "not currently supported.");
        }
}

/*
 * Holds one row of an enrichment result: how often one value of another factor occurs in the group
 * of samples sharing a base factor value, compared with all selected samples, plus a p-value
 * computed once from these counts when the entry is built. Entries sort and compare equal by their
 * three names only, never by counts.
 */
package legacy.bd.nexcommon.enrichment;

import legacy.bd.math.Probability;

public class FactorEnrichmentClusterEntry implements Comparable<FactorEnrichmentClusterEntry> {
    final String primaryFactorValue;
    final String efactor;
    final String efactorValue;

    final int inCluster;
    final int clusterSize;
    final int inTotal;
    final int totalSize;

    final double pvalue;


    public FactorEnrichmentClusterEntry(String primaryfv,
                                        String efact,
                                        String efV,
                                        int inClust,
                                        int clustSize,
                                        int inTot,
                                        int totSize) {
        primaryFactorValue = primaryfv;
        efactor = efact;
        efactorValue = efV;
        inCluster = inClust;
        clusterSize = clustSize;
        inTotal = inTot;
        totalSize = totSize;
        // The counts go to the test as total, group size, total with the value and group with the
        // value; e.g. 100 samples, a group of 10, 20 overall with the value and 8 in the group.
        pvalue = Probability.oneTailedFischerExactTest(totalSize, clusterSize, inTotal, inCluster);
    }

    public double percentIn() {
        return inCluster * 100.0 / clusterSize;
    }

    public double percentOverall() {
        return inTotal * 100.0 / (double) totalSize;
    }


    public int compareTo(FactorEnrichmentClusterEntry e) {
        int x = primaryFactorValue.compareTo(e.primaryFactorValue);
        if (x != 0)
            return x;

        x = efactor.compareTo(e.efactor);
        if (x != 0)
            return x;

        x = efactorValue.compareTo(e.efactorValue);

        return x;
    }

    public int hashCode() {
        // A constant hash keeps entries that are equal by their three names in the same bucket,
        // since equals ignores the counts.
        return 0;
    }

    public boolean equals(Object obj) {
        if (obj instanceof FactorEnrichmentClusterEntry) {
            FactorEnrichmentClusterEntry e = (FactorEnrichmentClusterEntry) obj;
            return primaryFactorValue.equals(e.primaryFactorValue) &&
                    efactor.equals(e.efactor) &&
                    efactorValue.equals(e.efactorValue);
        }
        return false;
    }
}

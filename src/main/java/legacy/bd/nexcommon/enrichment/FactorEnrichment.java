package legacy.bd.nexcommon.enrichment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.nexcommon.data.FactoredSamples;
import legacy.bd.util.Pair;

/**
 * Partitions the samples by the value of the base factor and, for each partition,
 * creates an entry with the enrichment p-value of every other factor value
 * occurring among the samples of that partition.
 */
public class FactorEnrichment {

    private Map<String, List<String>> samplePartition;
    private FactoredSamples factoredSamples;

    public FactorEnrichment(FactoredSamples fs) {
        this.factoredSamples = fs;
    }


    /**
     * Rebuilds the partition on every call, so getSampleCountMap reflects the most recent run.
     * Samples with a null or empty base factor value are left out of both the partition and the
     * totals.
     */
    public Map<String, List<FactorEnrichmentClusterEntry>> execute() {
        Map<String, List<FactorEnrichmentClusterEntry>> map =
                new HashMap<String, List<FactorEnrichmentClusterEntry>>();

        samplePartition = new HashMap<String, List<String>>();
        List<String> factSamples = new ArrayList<String>();
        for (String s : factoredSamples.getSamples()) {
            String fv = factoredSamples.getFactorValue(s, factoredSamples.getBaseFactorName());
            if (null == fv || "".equals(fv))
                continue;

            factSamples.add(s);
            List<String> samples = samplePartition.get(fv);
            if (samples == null) {
                samples = new ArrayList<String>();
                samplePartition.put(fv, samples);
            }
            samples.add(s);
        }
        //
        // map of the count of each factor value over all selected samples
        //
        Map<Pair<String, String>, Integer> allCounts = extractFactorValueCounts(factSamples);
        // Totals count only samples that have a base factor value, so the background for the test
        // is the selected samples, not all samples.
        int totalSize = factSamples.size();

        //
        // for each value of the base factor
        //
        for (String fv : samplePartition.keySet()) {
            List<FactorEnrichmentClusterEntry> entries = new ArrayList<FactorEnrichmentClusterEntry>();

            //
            // samples with this factor value
            //
            List<String> localSamples = samplePartition.get(fv);
            //
            // the size of this group (i.e. number of samples with this factor value)
            //
            int localSize = localSamples.size();
            //
            // for these samples if we extract the map of factor values, the frequency map of each value
            //
            Map<Pair<String, String>, Integer> localCounts = extractFactorValueCounts(samplePartition.get(fv));

            //
            // here we create a FactorEnrichmentClusterEntry for each value in the frequency map  
            //
            for (Pair<String, String> p : localCounts.keySet()) {
                //
                // excluding those factors equal to the base factor
                //
                if (p.first.equals(factoredSamples.getBaseFactorName()))
                    continue;

                // Unboxing cannot fail here: every pair counted within a partition was also
                // counted over all selected samples, so allCounts always has it.
                int totalFV = allCounts.get(p);
                int localFV = localCounts.get(p);

                FactorEnrichmentClusterEntry e =
                        new FactorEnrichmentClusterEntry(
                        fv, p.first, p.second, localFV, localSize, totalFV, totalSize);
                entries.add(e);
            }

            //
            // sort the entries by factor and factor value
            //
            Collections.sort(entries);
            // Each list is sorted by factor and then factor value; the primary value is the same
            // for all entries in one list.
            map.put(fv, entries);
        }
        return map;
    }


    /**
     * Gives the size of each base factor group from the last execute; returns an empty map before
     * the first call.
     */
    public Map<String, Integer> getSampleCountMap() {
        Map<String, Integer> map = new HashMap<String, Integer>();
        if (samplePartition == null)
            return map;
        for (String cluster : samplePartition.keySet()) {
            map.put(cluster, samplePartition.get(cluster).size());
        }
        return map;
    }


    /**
     * Counts each (factor, value) pair once per sample carrying it. For example, three samples
     * with tissue=liver give (tissue, liver) -> 3.
     */
    private Map<Pair<String, String>, Integer> extractFactorValueCounts(List<String> samples) {
        Map<Pair<String, String>, Integer> values =
                new HashMap<Pair<String, String>, Integer>();

        for (String s : samples) {
            for (Map.Entry<String, String> fv : factoredSamples.getFactorValues(s).entrySet()) {
                Pair<String, String> p = Pair.create(fv.getKey(), fv.getValue());
                if (values.containsKey(p)) {
                    values.put(p, 1 + values.get(p));
                } else {
                    values.put(p, 1);
                }
            }
        }
        return values;
    }
}

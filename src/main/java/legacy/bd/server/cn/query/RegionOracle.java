/*
 * Indexes sample calls by call kind and then by chromosome, each pair owning one IntervalGroup
 * that answers interval queries. add splits a sample's kind-to-chromosome map into those groups
 * and lowercases chromosome names on the way in, while overlaps and retrieveCallsForSamples look
 * chromosomes up exactly as passed. Groups are created lazily, even by lookups. Every public
 * method is synchronized on the instance, and the shared kinds map is only reached through them.
 */
package legacy.bd.server.cn.query;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.util.IntervalGroup;

/**
 * This class holds the gains and losses for various
 * chromosomes (and intervals).
 *
 */
public class RegionOracle<T> {

    /**
     * A kind/chromosome pair never seen before gets a new empty group here, so the query returns
     * whatever an empty IntervalGroup gives rather than failing; chrom is not lowercased, so it
     * must already be lowercase to find added data.
     */
    public synchronized List<T> overlaps(String chrom, double start, double end, String kind, boolean queryCompleteOverlaps, int regionSizeLimit) {
        return getGroup(kind, chrom).overlaps(start, end, queryCompleteOverlaps, regionSizeLimit);
    }

    /**
     * Adds the calls for the given sample (the given key)
     */
    public synchronized void add(T key, Map<String, Map<String, double[]>> entry) {
        for(String kind : entry.keySet()) 
            addEntries(key, entry.get(kind), kind);
    }

    /**
     * Remove all records for the given samples
     */
    public synchronized void removeAll(Set<T> toRemove) {
        for(Map<String, IntervalGroup<T>> kindGroups : kinds.values())
            for(IntervalGroup<T> group : kindGroups.values())
                group.removeAll(toRemove);
    }

    /**
     * A null per-kind map is skipped, so a kind present with no values adds nothing.
     */
    private void addEntries(T key, Map<String, double[]> entries, String kind) {
        if(entries == null) return;

        for(String chrom : entries.keySet()) {
            getGroup(kind, chrom.toLowerCase()).add(key, entries.get(chrom));
        }
    }

    /**
     * Outer key is the call kind such as "gain", inner key the lowercased chromosome as stored by
     * addEntries.
     */
    private HashMap<String, Map<String, IntervalGroup<T>>> kinds = new HashMap<String, Map<String, IntervalGroup<T>>>();

    private IntervalGroup<T> getGroup(String kind, String chrom) {
        Map<String, IntervalGroup<T>> groups = kinds.get(kind);

        if ( groups == null ) {
        	groups = new HashMap<String, IntervalGroup<T>>();
        	kinds.put(kind, groups);
        }

        return getGroup(groups, chrom);

    }
    /**
     * Creates and stores the group on first use, so later adds and queries for the same chromosome
     * share one instance.
     */
    private IntervalGroup<T> getGroup(Map<String, IntervalGroup<T>> groups, String chrom) {
        IntervalGroup<T> result = groups.get(chrom);

        if(result == null) {
            result = new IntervalGroup<T>();
            groups.put(chrom, result);
        }

        return result;
    }

    /**
     * Synchronized like the other public methods, and it uses chr exactly as passed.
     */
    public synchronized Map<T, double[]> retrieveCallsForSamples(List<T> samples, String callType, String chr, double start, double end) {
        return getGroup(callType, chr).retrieveCallsForSamples(samples, start, end);
    }
}

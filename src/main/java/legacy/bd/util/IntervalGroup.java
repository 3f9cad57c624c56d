package legacy.bd.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Intervals on one line, grouped by key. Each key's intervals are held as start/end pairs in one
 * array: {start0, end0, start1, end1, ...}. Intervals are half open, [start, end).
 */
public class IntervalGroup<T> {

    private final Map<T, double[]> entries = new LinkedHashMap<T, double[]>();

    /**
     * Adds the start/end pairs to those already held for key.
     */
    public void add(T key, double[] intervals) {
        double[] old = entries.get(key);
        if (old == null) {
            // Cloned so that later changes to the caller's array do not reach the group.
            entries.put(key, intervals.clone());
        } else {
            // The new pairs go after the old ones; nothing is sorted or merged, and overlapping
            // intervals stay separate.
            double[] joined = new double[old.length + intervals.length];
            System.arraycopy(old, 0, joined, 0, old.length);
            System.arraycopy(intervals, 0, joined, old.length, intervals.length);
            entries.put(key, joined);
        }
    }

    public void removeAll(Set<T> keys) {
        entries.keySet().removeAll(keys);
    }

    /**
     * The keys with an interval that overlaps [start, end). With completeOverlap the interval must
     * cover the whole of [start, end). A sizeLimit of 0 or more leaves out intervals of that size
     * or larger.
     */
    public List<T> overlaps(double start, double end, boolean completeOverlap, int sizeLimit) {
        List<T> result = new ArrayList<T>();
        for (Map.Entry<T, double[]> e : entries.entrySet()) {
            double[] v = e.getValue();
            // A trailing odd value without an end is skipped.
            for (int i = 0; i + 1 < v.length; i += 2) {
                // A negative sizeLimit turns the limit off. With a limit of 5, [10, 15) is left
                // out and [10, 14) is kept.
                if (sizeLimit >= 0 && v[i + 1] - v[i] >= sizeLimit)
                    continue;
                boolean match = completeOverlap ? v[i] <= start && v[i + 1] >= end
                                                : v[i] < end && v[i + 1] > start;
                if (match) {
                    result.add(e.getKey());
                    // Each key is listed once, however many of its intervals match.
                    break;
                }
            }
        }
        return result;
    }

    /**
     * For each of the samples that has intervals overlapping [start, end), those intervals as
     * start/end pairs.
     */
    public Map<T, double[]> retrieveCallsForSamples(List<T> samples, double start, double end) {
        Map<T, double[]> result = new LinkedHashMap<T, double[]>();
        // Results keep the order of samples. Samples with no entry or with no overlap are left out
        // of the map.
        for (T s : samples) {
            double[] v = entries.get(s);
            if (v == null)
                continue;
            DoubleList found = new DoubleList();
            for (int i = 0; i + 1 < v.length; i += 2)
                if (v[i] < end && v[i + 1] > start) {
                    found.add(v[i]);
                    found.add(v[i + 1]);
                }
            if (found.size() > 0)
                result.put(s, found.toDoubleArray());
        }
        return result;
    }
}

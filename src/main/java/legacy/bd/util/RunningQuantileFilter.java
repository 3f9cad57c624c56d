package legacy.bd.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * A quantile of a sliding window of values: values enter with add and leave, oldest first, with
 * remove.
 */
public class RunningQuantileFilter {

    private final double quantile;
    private final Deque<Double> order = new ArrayDeque<Double>();
    private final List<Double> sorted = new ArrayList<Double>();

    /**
     * @param quantile between 0 and 1; 0.5 gives the running median
     */
    public RunningQuantileFilter(double quantile) {
        this.quantile = quantile;
    }

    public void add(double value) {
        order.addLast(value);
        // binarySearch gives -(insertion point) - 1 when absent, e.g. -3 means insert at 2; this
        // keeps sorted ascending.
        int pos = Collections.binarySearch(sorted, value);
        sorted.add(pos < 0 ? -pos - 1 : pos, value);
    }

    /**
     * Removes the oldest value.
     */
    public void remove() {
        Double value = order.removeFirst();
        // Any one of several equal copies may go, since they are interchangeable. An empty window
        // makes removeFirst throw.
        sorted.remove(Collections.binarySearch(sorted, value));
    }

    public int size() {
        return order.size();
    }

    public void clear() {
        order.clear();
        sorted.clear();
    }

    /**
     * The quantile of the values in the window, interpolated between the two nearest ranks; NaN
     * when the window is empty.
     */
    public double value() {
        if (sorted.isEmpty())
            return Double.NaN;
        // E.g. quantile 0.5 over 4 values gives pos 1.5, the average of sorted[1] and sorted[2].
        double pos = quantile * (sorted.size() - 1);
        int low = (int) Math.floor(pos);
        // Stays on the last index when pos falls exactly on it, e.g. quantile 1.
        int high = Math.min(low + 1, sorted.size() - 1);
        double frac = pos - low;
        return sorted.get(low) * (1 - frac) + sorted.get(high) * frac;
    }
}

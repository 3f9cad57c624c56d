package legacy.bd.util;

/**
 * The index permutations that order arrays; the arrays themselves are not moved.
 */
public final class IndexSorter {

    private IndexSorter() {
    }

    public static int[] sortedInds(double[] vals) {
        // Returns the indexes in sorted order; vals itself is not moved.
        return Algorithms.sort(vals);
    }

    public static int[] sortedInds(float[] vals) {
        return Algorithms.sort(vals);
    }
}

/*
 * Each call to iterator starts a fresh, independent walk, so the Iterable can be looped over more
 * than once. The iterator holds the upcoming combination in one array, hands out a copy, and then
 * steps the array forward in place.
 */
package legacy.bd.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Every way of choosing k of the numbers 0 .. n-1, each as an ascending array, in lexicographic
 * order; e.g. n = 3, k = 2 gives {0,1}, {0,2}, {1,2}.
 */
public final class CombinationEnumerator {

    private CombinationEnumerator() {
    }

    public static Iterable<int[]> entries(final int n, final int k) {
        return new Iterable<int[]>() {
            public Iterator<int[]> iterator() {
                return new Iterator<int[]>() {
                    // Starts at {0, ..., k-1}; when k exceeds n there is no combination, and
                    // hasNext is false from the start.
                    private int[] next = k <= n ? Array.indArray(k) : null;

                    public boolean hasNext() {
                        return next != null;
                    }

                    public int[] next() {
                        if (next == null)
                            throw new NoSuchElementException();
                        // A copy is returned so that the following advance does not alter the
                        // caller's array.
                        int[] result = next.clone();
                        advance();
                        return result;
                    }

                    private void advance() {
                        int i = k - 1;
                        // Finds the rightmost position below its largest value n - k + i, raises
                        // it, and sets the later positions to follow it. For example, n = 4, k = 2
                        // takes {0, 3} to {1, 2}. When no such position exists the walk ends, so k
                        // = 0 yields one empty array.
                        while (i >= 0 && next[i] == n - k + i)
                            i--;
                        if (i < 0) {
                            next = null;
                            return;
                        }
                        next[i]++;
                        for (int j = i + 1; j < k; j++)
                            next[j] = next[j - 1] + 1;
                    }

                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }
}

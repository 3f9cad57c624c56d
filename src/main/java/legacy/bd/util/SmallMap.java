/*
 * Builds an unchangeable map from key and value arrays or from another map, keeping keys, values
 * and key hashes in three parallel arrays sorted by hash. The constructor adds each key only if
 * find does not already see it, so duplicates collapse. get, containsKey and SmallSet all share
 * find, which binary-searches the hashes and then compares keys within the run of equal hashes.
 */
package legacy.bd.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * An unchangeable map kept in two arrays ordered by the hash code of the keys, for many small
 * maps that should take little memory. Lookups search by hash code. Where a key is given more
 * than once, its first value is kept.
 */
public class SmallMap<K, V> extends AbstractMap<K, V> {

    /**
     * Parallel with values and hashes: position i holds one key, its value and its hash, with
     * hashes ascending.
     */
    private final Object[] keys;
    private final Object[] values;
    private final int[] hashes;

    public SmallMap(K[] keyArray, V[] valueArray) {
        // The sort is stable, so of two equal keys (which share a hash) the one at the lower index
        // comes first, and its value is the one kept.
        Integer[] order = hashOrder(keyArray);
        Object[] ks = new Object[keyArray.length];
        Object[] vs = new Object[keyArray.length];
        int[] hs = new int[keyArray.length];
        int n = 0;
        for (Integer i : order) {
            Object k = keyArray[i];
            int h = hash(k);
            // Only the first n slots are filled so far, so find searches just those; a later equal
            // key is skipped.
            if (find(ks, hs, n, k, h) < 0) {
                ks[n] = k;
                vs[n] = valueArray[i];
                hs[n++] = h;
            }
        }
        keys = Arrays.copyOf(ks, n);
        values = Arrays.copyOf(vs, n);
        hashes = Arrays.copyOf(hs, n);
    }

    @SuppressWarnings("unchecked")
    public SmallMap(Map<? extends K, ? extends V> map) {
        // Keys and values come from two separate passes over the same keySet, so their positions
        // match only if the map iterates in the same order both times.
        this((K[]) map.keySet().toArray(), (V[]) valuesOf(map));
    }

    private static Object[] valuesOf(Map<?, ?> map) {
        Object[] result = new Object[map.size()];
        int i = 0;
        for (Object k : map.keySet())
            result[i++] = map.get(k);
        return result;
    }

    public int size() {
        return keys.length;
    }

    public boolean containsKey(Object key) {
        return find(keys, hashes, keys.length, key, hash(key)) >= 0;
    }

    @SuppressWarnings("unchecked")
    public V get(Object key) {
        int i = find(keys, hashes, keys.length, key, hash(key));
        return i < 0 ? null : (V) values[i];
    }

    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            public int size() {
                return keys.length;
            }

            public Iterator<Map.Entry<K, V>> iterator() {
                return new Iterator<Map.Entry<K, V>>() {
                    private int next;

                    public boolean hasNext() {
                        return next < keys.length;
                    }

                    @SuppressWarnings("unchecked")
                    public Map.Entry<K, V> next() {
                        if (next >= keys.length)
                            throw new NoSuchElementException();
                        int i = next++;
                        return new AbstractMap.SimpleImmutableEntry<K, V>((K) keys[i], (V) values[i]);
                    }

                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    static int hash(Object o) {
        // A null key hashes to 0 and can be stored and found like any other key.
        return o == null ? 0 : o.hashCode();
    }

    /**
     * The positions of items, stably ordered by hash code.
     */
    static Integer[] hashOrder(final Object[] items) {
        Integer[] order = new Integer[items.length];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        Arrays.sort(order, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                // Integer.compare avoids the overflow that subtracting two hashes could give.
                return Integer.compare(hash(items[a]), hash(items[b]));
            }
        });
        return order;
    }

    /**
     * The position of o among the first n items, which are ordered by their hashes; -1 if absent.
     */
    static int find(Object[] items, int[] hashes, int n, Object o, int h) {
        int lo = 0;
        int hi = n - 1;
        while (lo <= hi) {
            // The loop ends with lo at the first position whose hash is at least h; the unsigned
            // shift keeps the midpoint right even if lo + hi overflows.
            int mid = (lo + hi) >>> 1;
            if (hashes[mid] < h)
                lo = mid + 1;
            else
                hi = mid - 1;
        }
        // Equal hashes need not mean equal keys, so each entry in the run is compared; e.g. hashes
        // {3, 5, 5, 9} and h = 5 start at position 1, test 1 and 2, and stop at the 9.
        for (int i = lo; i < n && hashes[i] == h; i++)
            if (Misc.fullEquals(items[i], o))
                return i;
        return -1;
    }
}

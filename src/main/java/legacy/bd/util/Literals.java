/*
 * Offers short builders for collection literals: t pairs a key and value, map puts the pairs into
 * a new HashMap, and list and set copy an array.
 */
package legacy.bd.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Short forms for building lists, sets and maps in place.
 */
public final class Literals {

    private Literals() {
    }

    /** A key and value pair for map(). */
    public static <K, V> Pair<K, V> t(K key, V value) {
        return Pair.create(key, value);
    }

    @SafeVarargs
    public static <K, V> Map<K, V> map(Pair<? extends K, ? extends V>... entries) {
        Map<K, V> result = new HashMap<K, V>();
        // Pairs are put in order, so a key repeated later overwrites the earlier value.
        for (Pair<? extends K, ? extends V> p : entries)
            result.put(p.first, p.second);
        return result;
    }

    public static <T> List<T> list(T[] items) {
        return Lists.create(items);
    }

    public static <T> Set<T> set(T[] items) {
        Set<T> result = new HashSet<T>();
        // Duplicates in items collapse to one member.
        for (T t : items)
            result.add(t);
        return result;
    }
}

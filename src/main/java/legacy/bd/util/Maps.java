package legacy.bd.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map helpers: building, inverting, typed lookups in decoded maps and get-or-create.
 */
public final class Maps {

    private Maps() {
    }

    /**
     * Pairs keys.get(i) with values.get(i).
     */
    public static <K, V> Map<K, V> create(List<K> keys, List<V> values) {
        Map<K, V> result = new HashMap<K, V>();
        // Driven by keys: extra values are ignored, fewer values than keys throws. On a duplicate
        // key the later value wins.
        for (int i = 0; i < keys.size(); i++)
            result.put(keys.get(i), values.get(i));
        return result;
    }

    public static <K, V> Map<K, V> pair(K[] keys, V[] values) {
        Map<K, V> result = new HashMap<K, V>();
        // Driven by keys: fewer values than keys throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keys.length; i++)
            result.put(keys[i], values[i]);
        return result;
    }

    /**
     * Maps each key of index to the element at its position, or to filler where the elements run
     * short.
     */
    public static <K, V> Map<K, V> compose(Map<K, Integer> index, V[] elements, V filler) {
        Map<K, V> result = new HashMap<K, V>();
        for (Map.Entry<K, Integer> e : index.entrySet()) {
            int i = e.getValue();
            // Example: index {x=0, y=3} with two elements gives x the first element and y the
            // filler.
            result.put(e.getKey(), i < elements.length ? elements[i] : filler);
        }
        return result;
    }

    /**
     * Fills out[i] with the value of keys[i] in map.
     */
    public static <K, V> void compose(K[] keys, Map<K, V> map, V[] out) {
        for (int i = 0; i < keys.length; i++)
            out[i] = map.get(keys[i]);
    }

    /**
     * The values of the keys, in the order of the keys.
     */
    public static <K, V> List<V> compose(List<K> keys, Map<K, V> map) {
        List<V> result = new ArrayList<V>(keys.size());
        for (K k : keys)
            result.add(map.get(k));
        return result;
    }

    public static <K, V> List<V> createOrGetList(Map<K, List<V>> map, K key) {
        List<V> result = map.get(key);
        if (result == null) {
            result = new ArrayList<V>();
            // The new list is stored before it is returned, so adds to it stay in the map.
            map.put(key, result);
        }
        return result;
    }

    public static <K, V> Set<V> createOrGetSet(Map<K, Set<V>> map, K key) {
        Set<V> result = map.get(key);
        if (result == null) {
            result = new HashSet<V>();
            // The new set is stored before it is returned, so adds to it stay in the map.
            map.put(key, result);
        }
        return result;
    }

    public static <K, K2, V> Map<K2, V> createOrGetMap(Map<K, Map<K2, V>> map, K key) {
        Map<K2, V> result = map.get(key);
        if (result == null) {
            result = new HashMap<K2, V>();
            // The new map is stored before it is returned, so puts to it stay in the map.
            map.put(key, result);
        }
        return result;
    }

    /**
     * The value under key, or under oldKey when key is absent.
     */
    public static <V> V getCompatible(Map<String, V> map, String key, String oldKey) {
        // containsKey, not a null test: a key present with a null value gives null and does not
        // fall back to oldKey.
        return map.containsKey(key) ? map.get(key) : map.get(oldKey);
    }

    public static <V> V getCompatibleValue(Map<String, V> map, String key, String oldKey) {
        return getCompatible(map, key, oldKey);
    }

    public static <K> int getInt(Map<K, ?> map, K key) {
        // An absent key throws NullPointerException; a value that is not a Number throws
        // ClassCastException.
        return ((Number) map.get(key)).intValue();
    }

    public static <K> String getString(Map<K, ?> map, K key) {
        return (String) map.get(key);
    }

    /**
     * The list under key, untyped so that it can be taken as a list of whatever the caller
     * expects.
     */
    @SuppressWarnings("rawtypes")
    public static <K, V> List getList(Map<K, V> map, K key) {
        return (List) map.get(key);
    }

    /**
     * The map under key; an absent entry gives a new empty map.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<String, V> getStringMap(Map<K, ?> map, K key) {
        Map<String, V> result = (Map<String, V>) map.get(key);
        // The new empty map is not stored, so puts to it do not reach the outer map.
        return result == null ? new HashMap<String, V>() : result;
    }

    /**
     * The keys whose set holds value.
     */
    public static <K, V> Set<K> having(Map<K, Set<V>> map, V value) {
        Set<K> result = new HashSet<K>();
        for (Map.Entry<K, Set<V>> e : map.entrySet())
            if (e.getValue() != null && e.getValue().contains(value))
                result.add(e.getKey());
        return result;
    }

    public static <T> Map<T, T> identityMap(List<T> keys) {
        Map<T, T> result = new HashMap<T, T>();
        for (T t : keys)
            result.put(t, t);
        return result;
    }

    public static <K, V> Map<K, V> immutableCopy(Map<K, V> map) {
        return Collections.unmodifiableMap(new HashMap<K, V>(map));
    }

    /**
     * Each element to its position.
     */
    public static <T> Map<T, Integer> indexMap(List<T> list) {
        Map<T, Integer> result = new HashMap<T, Integer>();
        for (int i = 0; i < list.size(); i++)
            result.put(list.get(i), i);
        return result;
    }

    public static <T> Map<T, Integer> indexMap(T[] array) {
        Map<T, Integer> result = new HashMap<T, Integer>();
        for (int i = 0; i < array.length; i++)
            result.put(array[i], i);
        return result;
    }

    /**
     * Each value to the set of keys that hold it.
     */
    public static <K, V> Map<V, Set<K>> invert(Map<K, V> map) {
        Map<V, Set<K>> result = new HashMap<V, Set<K>>();
        for (Map.Entry<K, V> e : map.entrySet())
            createOrGetSet(result, e.getValue()).add(e.getKey());
        return result;
    }

    /**
     * Each member of the value sets to the set of keys whose set holds it.
     */
    public static <K, V> Map<V, Set<K>> setInvert(Map<K, Set<V>> map) {
        Map<V, Set<K>> result = new HashMap<V, Set<K>>();
        for (Map.Entry<K, Set<V>> e : map.entrySet())
            for (V v : e.getValue())
                createOrGetSet(result, v).add(e.getKey());
        return result;
    }

    /**
     * The same map with the value type the caller expects; the values are not checked.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> plainMap(Map<K, ?> map) {
        // The same object, not a copy; a value of the wrong type shows only when it is used.
        return (Map<K, V>) map;
    }

    /**
     * Safe get: null for a null map or an absent key, so lookups can be chained.
     */
    public static <K, V> V sget(Map<K, V> map, K key) {
        // Example: sget(sget(outer, a), b) gives null if either level is missing.
        return map == null ? null : map.get(key);
    }

    /**
     * The entries whose key is in keys.
     */
    public static <K, V> Map<K, V> subMap(Map<K, V> map, Set<K> keys) {
        Map<K, V> result = new HashMap<K, V>();
        for (K k : keys)
            if (map.containsKey(k))
                result.put(k, map.get(k));
        return result;
    }
}

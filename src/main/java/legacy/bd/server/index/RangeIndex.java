/*
 * Backs each group with a TreeMap so terms stay sorted and inRange can gather items whose term
 * lies between two bounds.
 */
package legacy.bd.server.index;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

public class RangeIndex<K extends Comparable<K>, T>
        extends AbstractIndex<K, T, TreeMap<K, List<T>>>{

    @Override
    protected TreeMap<K, List<T>> createEmptyMap(int termCount) {
        return new TreeMap<K, List<T>>();
    }

    public Collection<T> inRange(String group, K low, boolean lowInclusive,
            K high, boolean highInclusive) {
        TreeMap<K, List<T>> g = index.get(group);
        HashSet<T> result = new HashSet<T>();
        if (g == null) {
            return result;
        }
        // With terms 1, 2, 3, low 1 excluded and high 3 included, this yields 2 and 3. The HashSet
        // keeps an item filed under several matching terms only once.
        for (List<T> vs : g.subMap(low, lowInclusive, high, highInclusive).values()) {
            result.addAll(vs);
        }
        return result;
    }
}

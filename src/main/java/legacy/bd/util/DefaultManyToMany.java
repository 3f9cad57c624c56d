/*
 * Every add and remove updates both maps together, so each pair is held once in forward under its
 * first value and once in reverse under its second.
 */
package legacy.bd.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A relation kept as two maps of sets, one for each direction. Values left without partners are
 * dropped from the maps.
 */
public class DefaultManyToMany<A, B> implements ManyToMany<A, B> {

    protected final Map<A, Set<B>> forward;
    protected final Map<B, Set<A>> reverse;

    public DefaultManyToMany() {
        this(new HashMap<A, Set<B>>(), new HashMap<B, Set<A>>());
    }

    /**
     * The maps are used as given, not copied; inverseRelation relies on this to share them.
     */
    protected DefaultManyToMany(Map<A, Set<B>> forward, Map<B, Set<A>> reverse) {
        this.forward = forward;
        this.reverse = reverse;
    }

    public void add(A a, B b) {
        Maps.createOrGetSet(forward, a).add(b);
        Maps.createOrGetSet(reverse, b).add(a);
    }

    public void remove(A a, B b) {
        // Removing a pair that is not present changes nothing.
        removeFrom(forward, a, b);
        removeFrom(reverse, b, a);
    }

    /**
     * Drops a's whole set from forward, then removes a from each partner's reverse set, deleting
     * any partner left with none.
     */
    public void remove(A a) {
        Set<B> bs = forward.remove(a);
        if (bs != null)
            for (B b : bs)
                removeFrom(reverse, b, a);
    }

    public boolean contains(A a, B b) {
        Set<B> bs = forward.get(a);
        return bs != null && bs.contains(b);
    }

    public List<Pair<A, B>> entries() {
        List<Pair<A, B>> result = new ArrayList<Pair<A, B>>();
        for (Map.Entry<A, Set<B>> e : forward.entrySet())
            for (B b : e.getValue())
                result.add(Pair.create(e.getKey(), b));
        return result;
    }

    public Map<A, Set<B>> forward() {
        return forward;
    }

    public Map<B, Set<A>> reverse() {
        return reverse;
    }

    public Relation<B, A> inverseRelation() {
        // The inverse swaps the same two map objects, so changes made through either relation show
        // in the other.
        return new DefaultManyToMany<B, A>(reverse, forward);
    }

    /**
     * Deleting a key once its set empties means a key in either map always has at least one
     * partner.
     */
    private static <K, V> void removeFrom(Map<K, Set<V>> map, K key, V value) {
        Set<V> values = map.get(key);
        if (values != null) {
            values.remove(value);
            if (values.isEmpty())
                map.remove(key);
        }
    }
}

package legacy.bd.util;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * An unchangeable set kept in one array ordered by hash code, for many small sets that should
 * take little memory. Lookups search by hash code.
 */
public class SmallSet<T> extends AbstractSet<T> {

    private final Object[] elements;
    private final int[] hashes;

    public SmallSet(Collection<? extends T> items) {
        Object[] all = items.toArray();
        // Hash order, as SmallMap.find needs. The sort is stable, so of equal items the first
        // given is the one kept.
        Integer[] order = SmallMap.hashOrder(all);
        Object[] els = new Object[all.length];
        int[] hs = new int[all.length];
        int n = 0;
        for (Integer i : order) {
            Object o = all[i];
            int h = SmallMap.hash(o);
            // Items equal to one already stored are dropped, so a duplicate counts once.
            if (SmallMap.find(els, hs, n, o, h) < 0) {
                els[n] = o;
                hs[n++] = h;
            }
        }
        elements = Arrays.copyOf(els, n);
        hashes = Arrays.copyOf(hs, n);
    }

    public int size() {
        return elements.length;
    }

    public boolean contains(Object o) {
        return SmallMap.find(elements, hashes, elements.length, o, SmallMap.hash(o)) >= 0;
    }

    /**
     * The member equal to o, or null; lets equal values share one object.
     */
    @SuppressWarnings("unchecked")
    public T getEquivalent(T o) {
        // On a match the stored object is returned, not o.
        int i = SmallMap.find(elements, hashes, elements.length, o, SmallMap.hash(o));
        return i < 0 ? null : (T) elements[i];
    }

    public Iterator<T> iterator() {
        // Iterates in hash order; remove throws because the set cannot change.
        return new Iterator<T>() {
            private int next;

            public boolean hasNext() {
                return next < elements.length;
            }

            @SuppressWarnings("unchecked")
            public T next() {
                if (next >= elements.length)
                    throw new java.util.NoSuchElementException();
                return (T) elements[next++];
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}

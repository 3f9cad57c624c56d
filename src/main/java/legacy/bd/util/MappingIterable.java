package legacy.bd.util;

import java.util.Iterator;

/**
 * The values of an iterable passed through a function, mapped lazily as they are iterated.
 */
public class MappingIterable<A, B> implements Iterable<B> {

    private final Iterable<A> source;
    private final Fun<? super A, ? extends B> mapping;

    public MappingIterable(Iterable<A> source, Fun<? super A, ? extends B> mapping) {
        this.source = source;
        this.mapping = mapping;
    }

    /**
     * A null source gives null, which Iterables.validate turns into an empty iterable.
     */
    public static <A, B> MappingIterable<A, B> create(Iterable<A> source, Fun<? super A, ? extends B> mapping) {
        return source == null ? null : new MappingIterable<A, B>(source, mapping);
    }

    public Iterator<B> iterator() {
        final Iterator<A> it = source.iterator();
        return new Iterator<B>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public B next() {
                // The mapping runs again on every iteration; results are not cached.
                return mapping.eval(it.next());
            }

            public void remove() {
                // Removes from the source, since the mapped value has no storage of its own.
                it.remove();
            }
        };
    }
}

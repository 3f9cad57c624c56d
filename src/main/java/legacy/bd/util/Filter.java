/*
 * Wraps an iterable so that iterating it yields only the elements that pass a test. Each source
 * element is pulled and tested once, when the caller asks for the next match, and nothing is
 * copied or stored up front.
 */
package legacy.bd.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The values of an iterable for which a test holds, tested lazily as they are iterated.
 */
public class Filter<T> implements Iterable<T> {

    private final Iterable<T> source;
    private final Fun<? super T, Boolean> test;

    public Filter(Iterable<T> source, Fun<? super T, Boolean> test) {
        this.source = source;
        this.test = test;
    }

    /**
     * A null source gives null, which Iterables.validate turns into an empty iterable.
     */
    public static <T> Filter<T> createFilter(Iterable<T> source, Fun<? super T, Boolean> test) {
        return source == null ? null : new Filter<T>(source, test);
    }

    public Iterator<T> iterator() {
        final Iterator<T> it = source.iterator();
        return new Iterator<T>() {
            private T next;
            private boolean ready;

            // Pulls from the source until one element passes and holds it in next. Repeated calls
            // without next() neither skip nor retest elements.
            public boolean hasNext() {
                while (!ready && it.hasNext()) {
                    T t = it.next();
                    if (test.eval(t)) {
                        next = t;
                        ready = true;
                    }
                }
                return ready;
            }

            public T next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                ready = false;
                T result = next;
                // Drops the reference so the iterator does not keep the handed-out element alive.
                next = null;
                return result;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}

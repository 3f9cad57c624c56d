package legacy.bd.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * An iterator that can take values back, to give them again before the rest. At the end, next
 * returns null instead of throwing; pushing back null is the same as pushing back nothing.
 */
public class PushBackIterator<T> implements Iterator<T> {

    private final Iterator<T> underlying;
    /**
     * Used as a stack: the value pushed back last is given first.
     */
    private final Deque<T> pushed = new ArrayDeque<T>();

    public PushBackIterator(Iterator<T> underlying) {
        this.underlying = underlying;
    }

    public boolean hasNext() {
        return !pushed.isEmpty() || underlying.hasNext();
    }

    public T next() {
        if (!pushed.isEmpty())
            return pushed.pop();
        // Gives null rather than throwing NoSuchElementException when both sources are exhausted.
        return underlying.hasNext() ? underlying.next() : null;
    }

    public void pushBack(T value) {
        if (value != null)
            pushed.push(value);
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}

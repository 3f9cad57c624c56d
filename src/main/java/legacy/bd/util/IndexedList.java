package legacy.bd.util;

import java.util.List;

/**
 * A read-only view of the elements of a list at the given indexes, in the order of the indexes.
 */
public class IndexedList<T> extends WrappedList<T> {

    private final List<T> underlying;
    private final int[] inds;

    /**
     * Neither the list nor inds is copied, so changes to either show through the view.
     */
    public IndexedList(List<T> underlying, int[] inds) {
        this.underlying = underlying;
        this.inds = inds;
    }

    public T get(int index) {
        // Indexes may repeat or skip; inds {2, 0} gives element 2, then element 0.
        return underlying.get(inds[index]);
    }

    public int size() {
        return inds.length;
    }
}

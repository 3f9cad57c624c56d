/*
 * Presents the indexes 0 to size - 1 as a list computed on demand, so no storage grows with size;
 * for size 3, get(2) is 2.
 */
package legacy.bd.util;

/**
 * The read-only list 0, 1, ..., size - 1.
 */
public class IndList extends WrappedList<Integer> {

    private final int size;

    public IndList(int size) {
        this.size = size;
    }

    public Integer get(int index) {
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException("Index " + index + ", size " + size);
        return index;
    }

    public int size() {
        return size;
    }
}

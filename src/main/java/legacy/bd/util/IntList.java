/*
 * Stores ints unboxed in an array that doubles as it fills, behind a List of Integer. Boxed calls
 * forward to the primitive ones, and once lock() is called any add or set throws
 * UnsupportedOperationException.
 */
package legacy.bd.util;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.RandomAccess;

/**
 * A growable list of ints kept in a primitive array. After lock() it can no longer be changed.
 */
public class IntList extends AbstractList<Integer> implements RandomAccess {

    public static final IntList EMPTY_INT_LIST = new IntList(0);
    static {
        // Locking the shared empty list stops any caller from adding to it, since every user holds
        // the same instance.
        EMPTY_INT_LIST.lock();
    }

    private int[] vals;
    private int size;
    private boolean locked;

    public IntList() {
        this(10);
    }

    public IntList(int capacity) {
        vals = new int[capacity];
    }

    /**
     * Wraps the array itself, without a copy.
     */
    public IntList(int[] vs) {
        vals = vs;
        size = vs.length;
    }

    public int size() {
        return size;
    }

    public Integer get(int ind) {
        return getInt(ind);
    }

    public int getInt(int ind) {
        if (ind >= size)
            throw new IndexOutOfBoundsException("Index " + ind + ", size " + size);
        return vals[ind];
    }

    public int last() {
        // The element at size - 1; for the list 4, 7, 9 that is 9.
        return getInt(size - 1);
    }

    public boolean add(Integer v) {
        return add(v.intValue());
    }

    public boolean add(int v) {
        checkUnlocked();
        // A full array is copied to twice its length, at least 10, so capacity 0 becomes 10 and 10
        // becomes 20.
        if (size == vals.length)
            vals = Arrays.copyOf(vals, Math.max(10, vals.length * 2));
        vals[size++] = v;
        modCount++;
        return true;
    }

    public Integer set(int ind, Integer v) {
        int old = getInt(ind);
        set(ind, v.intValue());
        return old;
    }

    public void set(int ind, int v) {
        checkUnlocked();
        getInt(ind);
        vals[ind] = v;
    }

    public int[] toIntArray() {
        // A copy of exactly size elements, so later changes to the list do not reach it.
        return Arrays.copyOf(vals, size);
    }

    public void trimToSize() {
        if (vals.length != size)
            vals = Arrays.copyOf(vals, size);
    }

    public void lock() {
        locked = true;
    }

    private void checkUnlocked() {
        if (locked)
            throw new UnsupportedOperationException("List is locked");
    }
}

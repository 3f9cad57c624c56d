/*
 * Stores floats unboxed in an array that doubles as it fills, while presenting them as a List of
 * Float. The boxed add, get and set forward to the primitive ones, and after lock() every later
 * add or set throws UnsupportedOperationException.
 */
package legacy.bd.util;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.RandomAccess;

/**
 * A growable list of floats kept in a primitive array. After lock() it can no longer be changed.
 */
public class FloatList extends AbstractList<Float> implements RandomAccess {

    private float[] vals;
    private int size;
    private boolean locked;

    public FloatList() {
        this(10);
    }

    public FloatList(int capacity) {
        vals = new float[capacity];
    }

    /**
     * Wraps the array itself, without a copy.
     */
    public FloatList(float[] vs) {
        vals = vs;
        size = vs.length;
    }

    public int size() {
        return size;
    }

    public Float get(int ind) {
        return getFloat(ind);
    }

    public float getFloat(int ind) {
        if (ind >= size)
            throw new IndexOutOfBoundsException("Index " + ind + ", size " + size);
        return vals[ind];
    }

    public boolean add(Float v) {
        return add(v.floatValue());
    }

    public boolean add(float v) {
        checkUnlocked();
        // Growth doubles the array but is at least 10, so a list built with capacity 0 goes 0, 10,
        // 20, 40.
        if (size == vals.length)
            vals = Arrays.copyOf(vals, Math.max(10, vals.length * 2));
        vals[size++] = v;
        // Bumping modCount lets iterators from AbstractList fail fast when the list grows under
        // them.
        modCount++;
        return true;
    }

    public Float set(int ind, Float v) {
        float old = getFloat(ind);
        set(ind, v.floatValue());
        return old;
    }

    public void set(int ind, float v) {
        checkUnlocked();
        // Called only for its bounds check, before the write.
        getFloat(ind);
        vals[ind] = v;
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

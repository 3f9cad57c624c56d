package legacy.bd.util;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.RandomAccess;

/**
 * A growable list of doubles kept in a primitive array. After lock() it can no longer be changed.
 */
public class DoubleList extends AbstractList<Double> implements RandomAccess {

    private double[] vals;
    private int size;
    private boolean locked;

    public DoubleList() {
        this(10);
    }

    /**
     * capacity may be 0; the first add then grows the array to 10.
     */
    public DoubleList(int capacity) {
        vals = new double[capacity];
    }

    /**
     * Wraps the array itself, without a copy.
     */
    public DoubleList(double[] vs) {
        // Changes made through this list show in vs, and changes to vs show here, until a growth
        // step copies the array.
        vals = vs;
        size = vs.length;
    }

    public int size() {
        return size;
    }

    public Double get(int ind) {
        return getDouble(ind);
    }

    public double getDouble(int ind) {
        // Indexes between size and the array length are refused even though the array holds slots
        // there; a negative index reaches the array access and throws
        // ArrayIndexOutOfBoundsException.
        if (ind >= size)
            throw new IndexOutOfBoundsException("Index " + ind + ", size " + size);
        return vals[ind];
    }

    public boolean add(Double v) {
        return add(v.doubleValue());
    }

    public boolean add(double v) {
        checkUnlocked();
        // The array doubles when full, with 10 as the floor: 0 goes to 10, then 20, then 40.
        if (size == vals.length)
            vals = Arrays.copyOf(vals, Math.max(10, vals.length * 2));
        vals[size++] = v;
        // Counted so that iterators from AbstractList fail fast if the list grows while being
        // iterated.
        modCount++;
        return true;
    }

    public Double set(int ind, Double v) {
        double old = getDouble(ind);
        set(ind, v.doubleValue());
        return old;
    }

    public void set(int ind, double v) {
        checkUnlocked();
        // Called only for its bounds check.
        getDouble(ind);
        vals[ind] = v;
    }

    public double[] toDoubleArray() {
        // A copy of exactly size values, cut off from later changes.
        return Arrays.copyOf(vals, size);
    }

    /**
     * The backing array itself; it may be longer than size() unless trimToSize was called.
     */
    public double[] unsafeUnderlyingArray() {
        return vals;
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

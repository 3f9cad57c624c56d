/*
 * Iterates over the given array in index order without copying it, so later changes to the array
 * show through; remove is unsupported.
 */
package legacy.bd.util;

import java.util.Iterator;

/**
 * Makes an iterator from an array
 */

public class ArrayIterator<T> implements Iterator<T>{

    private Object[] underlying;
    int next = 0;
    
    public ArrayIterator(Object[] a){
        underlying = a;
    }

    public boolean hasNext() {
        return next < underlying.length;
    }

    public T next() {
        return (T)underlying[next++];
    }

    public void remove() {
        throw new UnsupportedOperationException("Not supported.");
    }

}

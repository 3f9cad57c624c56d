/*
 * Gathers static helpers that work on lists and collections by plain iteration. Each builder or
 * filter returns a new ArrayList, the in-place helpers change the list they are given, and the
 * conversions turn lists of strings or boxed numbers into primitive arrays of the same length.
 */
package legacy.bd.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * List helpers: building, searching, filtering and converting to primitive arrays.
 */
public final class Lists {

    private Lists() {
    }

    @SafeVarargs
    public static <T> List<T> create(T... items) {
        // Sized to the item count and filled by copying, so the list does not reflect later writes
        // to the varargs array.
        List<T> result = new ArrayList<T>(items.length);
        for (T t : items)
            result.add(t);
        return result;
    }

    public static <T> List<T> collect(Iterable<T> items) {
        List<T> result = new ArrayList<T>();
        for (T t : items)
            result.add(t);
        return result;
    }

    public static <T> List<T> filter(Collection<T> items, Fun<? super T, Boolean> test) {
        // Tests every item at once, unlike Filter, which tests lazily.
        List<T> result = new ArrayList<T>();
        for (T t : items)
            if (test.eval(t))
                result.add(t);
        return result;
    }

    /**
     * The first item that passes the test, or null.
     */
    public static <T> T find(Collection<T> items, Fun<? super T, Boolean> test) {
        for (T t : items)
            if (test.eval(t))
                return t;
        // A null item that passes is also returned as null, so the result cannot tell it from no
        // match.
        return null;
    }

    /**
     * The element at ind, which must be a map.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> getMap(List<?> list, int ind) {
        return (Map<K, V>) list.get(ind);
    }

    public static <T> List<T> immutableCopy(List<T> list) {
        return Collections.unmodifiableList(new ArrayList<T>(list));
    }

    public static int indexOfIgnoreCase(List<String> list, String s) {
        // Null entries are skipped, and a null s matches nothing, giving -1.
        for (int i = 0; i < list.size(); i++)
            if (list.get(i) != null && list.get(i).equalsIgnoreCase(s))
                return i;
        return -1;
    }

    /**
     * Appends filler until the list holds at least size elements.
     */
    public static <T> void padToSize(List<T> list, int size, T filler) {
        // The same filler reference is added each time. A list already at or past size is left as
        // it is.
        while (list.size() < size)
            list.add(filler);
    }

    public static <T> void removeAllInPlace(List<T> list, Set<T> toRemove) {
        // Removes through the iterator, so the list must support Iterator.remove.
        for (Iterator<T> it = list.iterator(); it.hasNext();)
            if (toRemove.contains(it.next()))
                it.remove();
    }

    /**
     * A value that is not a number becomes NaN.
     */
    public static double[] stringToDoubleArray(List<String> list) {
        double[] result = new double[list.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = StringUtil.toDouble(list.get(i));
        return result;
    }

    public static int[] stringToIntArray(List<String> list) {
        int[] result = new int[list.size()];
        // No trimming is done; a value such as " 5" or "x" throws NumberFormatException.
        for (int i = 0; i < result.length; i++)
            result[i] = Integer.parseInt(list.get(i));
        return result;
    }

    public static <T> void swap(List<T> list, int i, int j) {
        T t = list.get(i);
        list.set(i, list.get(j));
        list.set(j, t);
    }

    public static double[] toDouble(Collection<Double> values) {
        double[] result = new double[values.size()];
        int i = 0;
        // A null element throws NullPointerException when unboxed.
        for (Double d : values)
            result[i++] = d;
        return result;
    }

    public static int[] toInt(Collection<Integer> values) {
        int[] result = new int[values.size()];
        int i = 0;
        for (Integer v : values)
            result[i++] = v;
        return result;
    }
}

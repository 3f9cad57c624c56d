/*
 * Static helpers over plain Java arrays, with no state shared between calls. isFinite builds a
 * boolean mask; filter and expand move values into and out of the masked positions; the finite
 * summaries rest on that mask. Index arrays drive reordering: apply gathers by index, applyInverse
 * scatters back, and indArray gives the identity order. Two-array element-wise methods size their
 * result by the first array and read the second at the same positions, so the second must be at
 * least as long. The InPlace methods and shuffle change their first argument, while the others
 * return new arrays.
 */
package legacy.bd.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Random;

/**
 * Helpers for primitive and object arrays: element-wise arithmetic, permutation by index arrays,
 * masks, and summaries that skip non-finite values.
 */
public final class Array {

    private Array() {
    }

    /** {0, 1, ..., n - 1}. */
    public static int[] indArray(int n) {
        int[] result = new int[n];
        for (int i = 0; i < n; i++)
            result[i] = i;
        return result;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] create(T value, int n) {
        // The array's component type is the runtime class of value, so a null value throws
        // NullPointerException.
        T[] result = (T[]) java.lang.reflect.Array.newInstance(value.getClass(), n);
        Arrays.fill(result, value);
        return result;
    }

    public static int[] subArray(int[] a, int start, int end) {
        // end is exclusive, and an end past a.length pads with zeros, as Arrays.copyOfRange does.
        return Arrays.copyOfRange(a, start, end);
    }

    public static double[] add(double[] a, double[] b) {
        double[] result = new double[a.length];
        for (int i = 0; i < a.length; i++)
            result[i] = a[i] + b[i];
        return result;
    }

    public static void addInPlace(double[] a, double[] b) {
        for (int i = 0; i < a.length; i++)
            a[i] += b[i];
    }

    public static double[] subtract(double[] a, double[] b) {
        double[] result = new double[a.length];
        for (int i = 0; i < a.length; i++)
            result[i] = a[i] - b[i];
        return result;
    }

    public static void subtractInPlace(double[] a, double[] b) {
        for (int i = 0; i < a.length; i++)
            a[i] -= b[i];
    }

    public static double[] subtract(double[] a, double b) {
        double[] result = new double[a.length];
        for (int i = 0; i < a.length; i++)
            result[i] = a[i] - b;
        return result;
    }

    public static float[] subtract(float[] a, float b) {
        float[] result = new float[a.length];
        for (int i = 0; i < a.length; i++)
            result[i] = a[i] - b;
        return result;
    }

    public static double[] divide(double[] a, double b) {
        double[] result = new double[a.length];
        for (int i = 0; i < a.length; i++)
            result[i] = a[i] / b;
        return result;
    }

    /** Running totals: result[i] is the sum of a[0..i]. */
    public static double[] cumsum(double[] a) {
        double[] result = new double[a.length];
        double total = 0;
        // Example: {1, 2, 3} gives {1, 3, 6}; the assignment both updates total and stores it.
        for (int i = 0; i < a.length; i++)
            result[i] = total += a[i];
        return result;
    }

    public static void log2InPlace(double[] a) {
        for (int i = 0; i < a.length; i++)
            a[i] = Math.log(a[i]) / Math.log(2);
    }

    public static boolean[] and(boolean[] a, boolean[] b) {
        boolean[] result = new boolean[a.length];
        for (int i = 0; i < a.length; i++)
            result[i] = a[i] && b[i];
        return result;
    }

    public static boolean[] isFinite(double[] a) {
        boolean[] result = new boolean[a.length];
        for (int i = 0; i < a.length; i++)
            result[i] = Misc.isFinite(a[i]);
        return result;
    }

    /** The values where keep is true, in order. */
    public static double[] filter(double[] a, boolean[] keep) {
        // The first pass counts kept positions to size the result exactly. keep and a are read
        // position by position, so they are expected to have the same length.
        int count = 0;
        for (boolean k : keep)
            if (k)
                count++;
        double[] result = new double[count];
        int j = 0;
        for (int i = 0; i < a.length; i++)
            if (keep[i])
                result[j++] = a[i];
        return result;
    }

    /**
     * The inverse of filter: values go in order to the positions where mask is true, and filler
     * goes everywhere else.
     */
    public static double[] expand(double[] values, boolean[] mask, double filler) {
        double[] result = new double[mask.length];
        int j = 0;
        for (int i = 0; i < mask.length; i++)
            result[i] = mask[i] ? values[j++] : filler;
        return result;
    }

    public static double[] finiteValues(double[] a) {
        // The result keeps the original order and is empty when no value is finite.
        return filter(a, isFinite(a));
    }

    /** result[i] = a[inds[i]]. */
    public static double[] apply(double[] a, int[] inds) {
        double[] result = new double[inds.length];
        for (int i = 0; i < inds.length; i++)
            result[i] = a[inds[i]];
        return result;
    }

    public static float[] apply(float[] a, int[] inds) {
        // A new array of inds.length receives the gathered values.
        return apply(a, inds, new float[inds.length]);
    }

    /** Fills result[i] with a[inds[i]] and returns result. */
    public static float[] apply(float[] a, int[] inds, float[] result) {
        for (int i = 0; i < inds.length; i++)
            result[i] = a[inds[i]];
        return result;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] apply(T[] a, int[] inds) {
        // The result takes a's runtime component type, so a String[] gives back a String[], not an
        // Object[].
        T[] result = (T[]) java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), inds.length);
        for (int i = 0; i < inds.length; i++)
            result[i] = a[inds[i]];
        return result;
    }

    /** Undoes apply: result[inds[i]] = a[i]. */
    public static double[] applyInverse(double[] a, int[] inds) {
        // Example: a {10, 20} with inds {1, 0} gives {20, 10}. The result has a's length, and any
        // position no index names stays 0.
        double[] result = new double[a.length];
        for (int i = 0; i < inds.length; i++)
            result[inds[i]] = a[i];
        return result;
    }

    /** Index of the first element equal to value, or -1. */
    public static <T> int find(T[] a, T value) {
        // Elements are tested with Misc.fullEquals in index order, so the earliest match wins.
        for (int i = 0; i < a.length; i++)
            if (Misc.fullEquals(a[i], value))
                return i;
        return -1;
    }

    public static int find(int[] a, int value) {
        for (int i = 0; i < a.length; i++)
            if (a[i] == value)
                return i;
        return -1;
    }

    public static boolean contains(int[] a, int value) {
        return find(a, value) >= 0;
    }

    public static double sum(double[] a) {
        double total = 0;
        for (double d : a)
            total += d;
        return total;
    }

    public static double mean(double[] a) {
        // An empty array gives 0 / 0, which is NaN.
        return sum(a) / a.length;
    }

    /** The mean of the finite values; NaN when there are none. */
    public static double finiteMean(double[] a) {
        double total = 0;
        int count = 0;
        for (double d : a)
            if (Misc.isFinite(d)) {
                total += d;
                count++;
            }
        return count == 0 ? Double.NaN : total / count;
    }

    public static float finiteMean(float[] a) {
        // The float values are summed in a double to limit rounding over long arrays, then
        // narrowed once.
        double total = 0;
        int count = 0;
        for (float f : a)
            if (Misc.isFinite(f)) {
                total += f;
                count++;
            }
        return count == 0 ? Float.NaN : (float) (total / count);
    }

    /**
     * The median of a, which must hold no NaN; with an even count, the mean of the two middle
     * values. The array is not changed.
     */
    public static double fastMedian(double[] a) {
        if (a.length == 0)
            return Double.NaN;
        // Sorting a copy leaves a unchanged. Example: {3, 1, 2, 4} sorts to {1, 2, 3, 4}, mid is
        // 2, and the even count gives (2 + 3) / 2 = 2.5.
        double[] s = a.clone();
        Arrays.sort(s);
        int mid = s.length / 2;
        return s.length % 2 == 1 ? s[mid] : (s[mid - 1] + s[mid]) / 2;
    }

    /** The median of the finite values; NaN when there are none. */
    public static double finiteMedian(double[] a) {
        // Non-finite values are dropped first, so fastMedian sees no NaN. An input with no finite
        // value reaches it empty and yields NaN.
        return fastMedian(finiteValues(a));
    }

    public static float finiteMedian(float[] a) {
        return (float) finiteMedian(toDouble(a));
    }

    public static double max(double[] a) {
        // Starts from negative infinity, so an empty array returns that value.
        double result = Double.NEGATIVE_INFINITY;
        for (double d : a)
            result = Math.max(result, d);
        return result;
    }

    public static float max(float[] a) {
        // An empty array returns negative infinity.
        float result = Float.NEGATIVE_INFINITY;
        for (float f : a)
            result = Math.max(result, f);
        return result;
    }

    public static int max(int[] a) {
        // An empty array returns Integer.MIN_VALUE.
        int result = Integer.MIN_VALUE;
        for (int v : a)
            result = Math.max(result, v);
        return result;
    }

    public static float min(float[] a) {
        // An empty array returns positive infinity.
        float result = Float.POSITIVE_INFINITY;
        for (float f : a)
            result = Math.min(result, f);
        return result;
    }

    public static int min(int[] a) {
        // An empty array returns Integer.MAX_VALUE.
        int result = Integer.MAX_VALUE;
        for (int v : a)
            result = Math.min(result, v);
        return result;
    }

    /** Index of the first largest value; -1 for an empty array. */
    public static int maxInd(double[] a) {
        int result = -1;
        // -1 marks no candidate yet, so the first element is always taken. The strict comparison
        // keeps the earliest of equal maxima.
        for (int i = 0; i < a.length; i++)
            if (result < 0 || a[i] > a[result])
                result = i;
        return result;
    }

    /** Index of the first smallest value; -1 for an empty array. */
    public static int minInd(double[] a) {
        int result = -1;
        // Same scheme as maxInd, keeping the earliest of equal minima.
        for (int i = 0; i < a.length; i++)
            if (result < 0 || a[i] < a[result])
                result = i;
        return result;
    }

    /** Shuffles a in place. */
    public static void shuffle(double[] a, Random rand) {
        // Walks from the end, swapping each position with one drawn uniformly from itself and
        // those before it, so each order is equally likely for a uniform rand.
        for (int i = a.length - 1; i > 0; i--) {
            int j = rand.nextInt(i + 1);
            double t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }

    public static double[] toDouble(float[] a) {
        double[] result = new double[a.length];
        for (int i = 0; i < a.length; i++)
            result[i] = a[i];
        return result;
    }

    public static float[] toFloat(double[] a) {
        float[] result = new float[a.length];
        // Narrowing rounds to the nearest float, and magnitudes beyond float range become
        // infinite.
        for (int i = 0; i < a.length; i++)
            result[i] = (float) a[i];
        return result;
    }

    public static int[] toIntArray(Collection<Integer> values) {
        return Lists.toInt(values);
    }

    public static String toString(Object[] a) {
        return Arrays.toString(a);
    }
}

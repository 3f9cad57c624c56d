package legacy.bd.util;

/**
 * Small helpers for values: finiteness, null-safe equality and clamping.
 */
public final class Misc {

    private Misc() {
    }

    public static boolean isFinite(double d) {
        // NaN and both infinities count as not finite.
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }

    public static boolean isFinite(float f) {
        return !Float.isNaN(f) && !Float.isInfinite(f);
    }

    /**
     * A null value is not finite.
     */
    public static boolean isFinite(Double d) {
        return d != null && isFinite(d.doubleValue());
    }

    /**
     * Equality that treats two nulls as equal.
     */
    public static boolean fullEquals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * value limited to the range [min, max].
     */
    public static double minmax(double min, double value, double max) {
        // Applies max first, so when min exceeds max the result is always min.
        return Math.max(min, Math.min(value, max));
    }
}

package legacy.bd.util;

import java.util.Comparator;

/**
 * Shared comparators for display ordering.
 */
public final class Comparators {

    private Comparators() {
    }

    /**
     * Orders by string form, nulls first.
     */
    public static final Comparator<Object> STRING_COMPARATOR = new Comparator<Object>() {
        public int compare(Object a, Object b) {
            if (a == null || b == null)
                return a == null ? (b == null ? 0 : -1) : 1;
            return a.toString().compareTo(b.toString());
        }
    };

    /**
     * Orders values that read as numbers by their numeric value, before all other values; other
     * values are ordered by string form ignoring case, then with case. Nulls come first.
     */
    public static final Comparator<Object> ADAPTIVE_COMPARATOR = new Comparator<Object>() {
        public int compare(Object a, Object b) {
            if (a == null || b == null)
                return a == null ? (b == null ? 0 : -1) : 1;
            String sa = a.toString();
            String sb = b.toString();
            boolean na = StringUtil.isNum(sa);
            boolean nb = StringUtil.isNum(sb);
            if (na && nb) {
                // Equal numbers fall through to the string order, so "1" and "1.0" still come in a
                // fixed order.
                int result = Double.compare(StringUtil.toDouble(sa), StringUtil.toDouble(sb));
                if (result != 0)
                    return result;
            } else if (na != nb) {
                // A number-like value comes before any other value.
                return na ? -1 : 1;
            }
            int result = sa.compareToIgnoreCase(sb);
            // Case decides only ties, so distinct strings never compare as 0.
            return result != 0 ? result : sa.compareTo(sb);
        }
    };
}

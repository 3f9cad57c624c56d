package legacy.bd.util;

import java.util.HashMap;
import java.util.Map;

/**
 * An immutable pair of values, equal to another pair with equal members.
 */
public class Pair<A, B> {

    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> create(A first, B second) {
        return new Pair<A, B>(first, second);
    }

    /**
     * The pair as a map with the keys "first" and "second".
     */
    public Map<String, Object> toMap() {
        // A new map on each call, so changing it does not change the pair.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("first", first);
        result.put("second", second);
        return result;
    }

    public boolean equals(Object o) {
        // Subclasses count too: a Pair.Of can equal a plain Pair with equal members.
        if (!(o instanceof Pair))
            return false;
        Pair<?, ?> p = (Pair<?, ?>) o;
        return eq(first, p.first) && eq(second, p.second);
    }

    public int hashCode() {
        // The first member is weighted by 31, so (a, b) and (b, a) usually hash differently. A
        // null member counts as 0.
        return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
    }

    public String toString() {
        return "(" + first + ", " + second + ")";
    }

    /**
     * Null-safe equality; Triple uses it as well.
     */
    static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * A pair of two values of the same type.
     */
    public static class Of<T> extends Pair<T, T> {
        public Of(T first, T second) {
            super(first, second);
        }

        public static <T> Of<T> make(T first, T second) {
            return new Of<T>(first, second);
        }
    }
}

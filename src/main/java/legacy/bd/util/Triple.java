/*
 * Holds three values in final fields; equals compares each member with Pair's null-safe eq, and
 * hashCode combines the member hashes so equal triples hash alike.
 */
package legacy.bd.util;

/**
 * An immutable triple of values, equal to another triple with equal members.
 */
public class Triple<A, B, C> {

    public final A first;
    public final B second;
    public final C third;

    public Triple(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static <A, B, C> Triple<A, B, C> create(A first, B second, C third) {
        return new Triple<A, B, C>(first, second, third);
    }

    public boolean equals(Object o) {
        if (!(o instanceof Triple))
            return false;
        Triple<?, ?, ?> t = (Triple<?, ?, ?>) o;
        return Pair.eq(first, t.first) && Pair.eq(second, t.second) && Pair.eq(third, t.third);
    }

    public int hashCode() {
        // Folds the hashes as 31 * (31 * h1 + h2) + h3, with 0 for null; e.g. member hashes 1, 2
        // and 3 give 31 * 33 + 3 = 1026.
        int h = first == null ? 0 : first.hashCode();
        h = 31 * h + (second == null ? 0 : second.hashCode());
        return 31 * h + (third == null ? 0 : third.hashCode());
    }

    public String toString() {
        return "(" + first + ", " + second + ", " + third + ")";
    }
}

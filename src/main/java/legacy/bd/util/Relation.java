package legacy.bd.util;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A binary relation: a set of (left, right) pairs, with lookups in both directions.
 */
public interface Relation<A, B> {

    void add(A a, B b);

    void remove(A a, B b);

    /**
     * Removes every pair with a on the left.
     */
    void remove(A a);

    boolean contains(A a, B b);

    /**
     * Every pair held, each as a Pair with the left value first.
     */
    List<Pair<A, B>> entries();

    /** Each left value to its right values. */
    Map<A, Set<B>> forward();

    /** Each right value to its left values. */
    Map<B, Set<A>> reverse();

    /**
     * The same pairs seen from the right; changes to either show in both.
     */
    Relation<B, A> inverseRelation();
}

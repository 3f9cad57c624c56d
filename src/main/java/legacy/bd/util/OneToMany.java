package legacy.bd.util;

import java.util.Map;

/**
 * A relation in which each right value is paired with at most one left value.
 */
public interface OneToMany<A, B> extends Relation<A, B> {

    /** Each right value to its single left value. */
    Map<B, A> strictReverse();

    /** The left value paired with b, or null. */
    A strictReverse(B b);
}

package legacy.bd.util;

/**
 * A function from A to B.
 */
public interface Fun<A, B> {
    /**
     * A result may be null; callers decide what null means.
     */
    B eval(A a);
}

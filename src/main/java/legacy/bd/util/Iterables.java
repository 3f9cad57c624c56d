package legacy.bd.util;

import java.util.Collections;

/**
 * Iterable helpers.
 */
public final class Iterables {

    private Iterables() {
    }

    /**
     * The iterable itself, or an empty one in place of null.
     */
    public static <T> Iterable<T> validate(Iterable<T> items) {
        // Lets callers loop over a possibly null result without a null check.
        return items == null ? Collections.<T>emptyList() : items;
    }
}

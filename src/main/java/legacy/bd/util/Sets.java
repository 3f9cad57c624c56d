package legacy.bd.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Set helpers.
 */
public final class Sets {

    private Sets() {
    }

    public static <T> boolean containsAny(Set<T> set, Set<T> candidates) {
        // Empty candidates give false.
        for (T t : candidates)
            if (set.contains(t))
                return true;
        return false;
    }

    /**
     * A new set of the members found in both.
     */
    public static <T> Set<T> intersect(Set<T> a, Set<T> b) {
        // Works on a copy, so neither argument changes.
        Set<T> result = new HashSet<T>(a);
        result.retainAll(b);
        return result;
    }
}

package legacy.bd.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A one-to-many relation: adding (a, b) first removes the pair that b was in before, if any.
 */
public class DefaultOneToMany<A, B> extends DefaultManyToMany<A, B> implements OneToMany<A, B> {

    /**
     * A one-to-many relation lets each b have one a, so b's old pair is removed before the new one
     * is added; re-adding an existing pair removes it and then adds it back.
     */
    public void add(A a, B b) {
        A old = strictReverse(b);
        if (old != null)
            remove(old, b);
        super.add(a, b);
    }

    public Map<B, A> strictReverse() {
        Map<B, A> result = new HashMap<B, A>();
        for (Map.Entry<B, Set<A>> e : reverse.entrySet())
            result.put(e.getKey(), e.getValue().iterator().next());
        return result;
    }

    public A strictReverse(B b) {
        Set<A> as = reverse.get(b);
        // Null for a b that was never added or whose set is empty.
        return as == null || as.isEmpty() ? null : as.iterator().next();
    }
}

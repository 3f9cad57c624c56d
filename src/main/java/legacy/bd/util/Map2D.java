package legacy.bd.util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Values keyed by a row key and a column key. The row and column keys are kept in the order they
 * were first used.
 */
public class Map2D<R, C, V> {

    private final Map<Pair<R, C>, V> entries = new HashMap<Pair<R, C>, V>();
    private final Set<R> rowKeys = new LinkedHashSet<R>();
    private final Set<C> colKeys = new LinkedHashSet<C>();

    /**
     * Keys are recorded even when value is null, and they are never removed.
     */
    public void put(R row, C col, V value) {
        rowKeys.add(row);
        colKeys.add(col);
        entries.put(Pair.create(row, col), value);
    }

    /** The value at row and col, or null. */
    public V get(R row, C col) {
        // A new Pair is built for lookup, so finding the entry depends on Pair's equals and
        // hashCode.
        return entries.get(Pair.create(row, col));
    }

    public Set<R> rowKeys() {
        // The live set, not a copy; changes to it alter this map's key order record.
        return rowKeys;
    }

    public Set<C> colKeys() {
        return colKeys;
    }
}

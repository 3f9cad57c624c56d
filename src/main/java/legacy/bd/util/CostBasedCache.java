package legacy.bd.util;

/**
 * A cache for values that are costly to compute: get computes a missing value once and keeps it,
 * within the capacity and memory rules of LRUCache.
 */
public abstract class CostBasedCache<K, V> extends LRUCache<K, V> {

    public CostBasedCache(MemoryShortageNotifier notifier, int capacity) {
        super(notifier, capacity);
    }

    public abstract V compute(K key);

    /**
     * Synchronized, so concurrent callers of get compute a missing key once. A null result is
     * stored as is and computed again on the next get.
     */
    public synchronized V get(K key) {
        V result = super.get(key);
        if (result == null) {
            result = compute(key);
            put(key, result);
        }
        return result;
    }
}

package legacy.bd.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most capacity entries, dropping the least recently used first. All entries are
 * dropped when the notifier reports a memory shortage.
 */
public class LRUCache<K, V> implements MemoryShortageListener {

    private final Map<K, V> entries;

    public LRUCache(MemoryShortageNotifier notifier, final int capacity) {
        // Access order (true) makes get move an entry to the end, so the eldest entry is the least
        // recently used.
        entries = new LinkedHashMap<K, V>(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Checked after each insert. With capacity 2, a third key drops whichever key was
                // used least recently.
                return size() > capacity;
            }
        };
        // The notifier keeps a reference to this cache from construction on.
        notifier.addMemoryShortageListener(this);
    }

    /**
     * The cached value, or null.
     */
    public synchronized V get(K key) {
        return entries.get(key);
    }

    public synchronized void put(K key, V value) {
        entries.put(key, value);
    }

    public synchronized void memoryShortage() {
        entries.clear();
    }
}

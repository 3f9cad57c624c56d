package legacy.bd.util;

/**
 * Told when memory runs short, so it can drop what it can rebuild.
 */
public interface MemoryShortageListener {
    /**
     * Called when memory runs short; should free only what can be rebuilt later.
     */
    void memoryShortage();
}

package legacy.bd.util;

/**
 * Tells its listeners when memory runs short.
 */
public interface MemoryShortageNotifier {
    /**
     * Registers listener to be called when memory runs short.
     */
    void addMemoryShortageListener(MemoryShortageListener listener);
}

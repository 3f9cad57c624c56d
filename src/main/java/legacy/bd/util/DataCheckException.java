package legacy.bd.util;

/**
 * Checked exception for data that fails a consistency check while it is read or built.
 */
public class DataCheckException extends Exception {
    /**
     * Checked, so callers must handle or declare it; only a message is kept.
     */
    public DataCheckException(String msg) {
        super(msg);
    }
}

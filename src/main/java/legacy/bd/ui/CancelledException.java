package legacy.bd.ui;

/**
 * Thrown by a long computation when its progress reports that the user cancelled it.
 */
public class CancelledException extends Exception {

    /**
     * Checked, so callers of a long computation must catch or declare it.
     */
    public CancelledException() {
        super("Cancelled");
    }
}

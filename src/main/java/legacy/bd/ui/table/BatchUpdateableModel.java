package legacy.bd.ui.table;

/**
 * A table model that takes many cell changes as one batch, applying them when it is complete.
 */
public interface BatchUpdateableModel {

    /**
     * @param newStart true to start from an empty state rather than from the current values
     */
    void startBatch(boolean newStart);

    /**
     * Applies the changes made since startBatch.
     */
    void completeBatch();
}

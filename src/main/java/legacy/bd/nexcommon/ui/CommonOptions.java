package legacy.bd.nexcommon.ui;

/**
 * Marks an object as a configurable options
 * object. That is, the object should be
 * save-able/unSave-able based on some sort of
 * UI configurations.
 */
public interface CommonOptions {
    /**
     * Saves this options to a disk or to some
     * form of persistent storage.
     */
    public void save();

    /**
     * Unsave this options from a disk or from some
     * form of persistent storage.
     */
    public void load();
}

package legacy.bd.util;

import javax.swing.event.ChangeListener;

/**
 * Interface for classes that need to notify of changes.
 */

public interface ChangeNotifier {

    /**
     * Adding the same listener twice behaves as the implementer decides.
     */
    void addChangeListener(ChangeListener listener);
    void removeChangeListener(ChangeListener listener);


}

/*
 * Keeps a set of change listeners and notifies them with a single ChangeEvent whose source is this
 * manager. Adding, removing and broadcasting are each handed to EventQ.runAndYield, so changes to
 * the set and notifications pass through the same queue. ChangeManagerGroup holds one instance per
 * event kind.
 */
package legacy.bd.nexus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.ui.EventQ;
import legacy.bd.util.ChangeNotifier;

/**
 * A straightforward change notification provider.  Notes:
 * <ul>
 * <li>This is safe for use by multiple threads.
 * <li>All notifications occur on the event thread.
 * </ul>
 */
public class ChangeManager implements ChangeNotifier {

    /**
     * Insertion order is kept, so listeners are called in the order they were added, and adding
     * the same listener twice keeps a single entry.
     */
    private Set<ChangeListener> listeners = Collections
            .synchronizedSet(new LinkedHashSet<ChangeListener>());

    @Override
    public void addChangeListener(final ChangeListener cl) {
        EventQ.runAndYield(new Runnable() {
            @Override
            public void run() {
                listeners.add(cl);
            }
        });
    }

    @Override
    public void removeChangeListener(final ChangeListener cl) {
        EventQ.runAndYield(new Runnable() {
            @Override
            public void run() {
                listeners.remove(cl);
            }
        });
    }

    public void broadcast() {
        EventQ.runAndYield(new Runnable() {
            @Override
            public void run() {
                ChangeEvent e = new ChangeEvent(ChangeManager.this);
                // avoid concurrent modification problems
                List<ChangeListener> cls = new ArrayList<ChangeListener>(
                        listeners);
                for (ChangeListener cl : cls) {
                    cl.stateChanged(e);
                }
            }
        });
    }
}

/*
 * Routes change listeners and notifications by integer event kind, with one ChangeManager per
 * kind. The kinds are fixed by the constructor.
 */
package legacy.bd.nexus;

import java.util.HashMap;
import java.util.Map;

import javax.swing.event.ChangeListener;

import legacy.bd.ui.EventQ;

public class ChangeManagerGroup {

    /**
     * The keys never change after construction. A kind passed twice to the constructor ends up
     * with one manager, because the second put replaces the first before any listener exists.
     */
    private Map<Integer, ChangeManager> changeManagers = new HashMap<Integer, ChangeManager>();
    
    public ChangeManagerGroup(int... kinds) {
        for (int k : kinds)
            changeManagers.put(k, new ChangeManager());
    }
    
    /**
     * A kind not given to the constructor throws here, for example 3 on a group built with (1, 2).
     */
    public void addChangeListener(ChangeListener listener, int eventType) {
        ChangeManager cm = changeManagers.get(eventType);
        if (cm == null)
            throw new IllegalArgumentException("Unknown event " + eventType);
        cm.addChangeListener(listener);
    }

    public void removeChangeListener(ChangeListener listener, int eventType) {
        ChangeManager cm = changeManagers.get(eventType);
        if (cm == null)
            throw new IllegalArgumentException("Unknown event " + eventType);
        cm.removeChangeListener(listener);
    }
    
    /**
     * Blocks until the listeners have run; fire only queues the broadcast and returns at once.
     */
    public void fireNow(final int event) {
        EventQ.runAndWait(new Runnable() {
            public void run() {
                broadcast(event);
            }
        });
    }
    
    public void fire(final int event) {
        EventQ.runLater(new Runnable() {
            public void run() {
                broadcast(event);
            }
        });
    }
    
    /**
     * An unknown kind is silently ignored here, unlike in add and remove, which throw.
     */
    private void broadcast(int event) {
        final ChangeManager cm = changeManagers.get(event);
        if (cm != null)
            cm.broadcast();
    }
        
}

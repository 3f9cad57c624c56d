/*
 * Keeps labeler change listeners in a set, so each listener is held once and notified in the order
 * it was added.
 */
package legacy.bd.nexpr.ui.results;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps the listeners of a labeler; subclasses call fireStateChanged when their labels change.
 */
public abstract class AbstractLabeler implements Labeler {
    private Set<ChangeListener> listeners = new LinkedHashSet<ChangeListener>();

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    protected void fireStateChanged() {
        // One event, with this labeler as its source, is shared by all listeners.
        ChangeEvent e = new ChangeEvent(this);
        // Iterating over a copy lets a listener add or remove listeners while being notified
        // without a ConcurrentModificationException.
        for (ChangeListener l : new ArrayList<ChangeListener>(listeners)) {
            l.stateChanged(e);
        }
    }
}

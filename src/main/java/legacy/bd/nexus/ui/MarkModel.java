/*
 * Holds a list of marked positions and notifies registered listeners each time one is added or
 * removed. positions() returns a copy of the list, so iterating it is not affected by later
 * changes.
 */
package legacy.bd.nexus.ui;

import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.ui.EventQ;
import legacy.bd.util.ChangeNotifier;

public class MarkModel implements ChangeNotifier {
    private Vector<ChangeListener> listeners = new Vector<ChangeListener>();
    private Vector<Double> positions = new Vector<Double>();

    @Override
    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    public void addPosition(double pos) {
        positions.add(pos);
        broadcast();
    }

    /**
     * The double is boxed, so this removes the first equal value if there is one. Listeners are
     * notified even when nothing matched.
     */
    public void removePosition(double pos) {
        positions.remove(pos);
        broadcast();
    }

    /**
     * Every listener receives one shared event whose source is this model. The loop is handed to
     * EventQ.runAndYield.
     */
    private void broadcast() {
        EventQ.runAndYield(new Runnable() {
            @Override
            public void run() {

                ChangeEvent e = new ChangeEvent(MarkModel.this);
                for (ChangeListener l : listeners) {
                    l.stateChanged(e);
                }
            }
        });
    }

    public Vector<Double> positions() {
        // copy
        return new Vector<Double>(positions);
    }

}

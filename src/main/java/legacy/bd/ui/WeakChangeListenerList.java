/*
 * Keeps change listeners through weak references and notifies the live ones. Entries whose
 * listener has been collected are dropped during broadcasts, additions and removals. Events can be
 * sent on the calling thread or routed to the Swing event thread.
 */
package legacy.bd.ui;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.util.ChangeNotifier;

public class WeakChangeListenerList implements ChangeNotifier {

    /**
     * Duplicates are allowed: adding the same listener twice gives two entries and two calls per
     * event.
     */
    private ArrayList<WeakReference<ChangeListener>> weakListeners =
            new ArrayList<WeakReference<ChangeListener>>(2);
    
    public void broadcast(ChangeEvent e) {
        Iterator<WeakReference<ChangeListener>> it =
                new ArrayList<WeakReference<ChangeListener>>(weakListeners).iterator();
        while(it.hasNext()) {
            WeakReference<ChangeListener> wRef = it.next();
            ChangeListener listener = wRef.get();
            // Iteration runs over a copy, so collected entries are removed from the list itself
            // and listeners may change the list mid-iteration.
            if(listener!=null) listener.stateChanged(e);
            else weakListeners.remove(wRef);
            
        }
    }

    public void broadcast() {
        broadcast(new ChangeEvent(this));
    }


    /**
     * Runs at once when already on the event thread; otherwise the broadcast is queued, so this
     * may return before any listener runs.
     */
    public void broadcastOnEDT(final ChangeEvent e) {
        if(SwingUtilities.isEventDispatchThread()) broadcast(e);
        else SwingUtilities.invokeLater(new Runnable(){
            public void run() {
                broadcast(e);
            }
        });
    }
    public void broadcastOnEDT() {
        broadcastOnEDT(new ChangeEvent(this));
    }


    /**
     * Removes every entry whose listener is identical to the argument, and every cleared entry.
     * Passing null removes only the cleared entries.
     */
    public void removeChangeListener(ChangeListener listener) {
        Iterator<WeakReference<ChangeListener>> it =
                weakListeners.iterator();
        while(it.hasNext()) {
            WeakReference<ChangeListener> weakRef = it.next();
            ChangeListener lst = weakRef.get();
            if(lst==null || lst ==listener) it.remove();
        }
    }

    public void addChangeListener(ChangeListener listener) {
        // Purging cleared references first keeps dead entries from piling up across repeated adds.
        removeChangeListener(null);
        weakListeners.add(new WeakReference<ChangeListener>(listener));
    }

    public void removeAllChangeListeners() {
        // Drops live entries as well as cleared ones.
        weakListeners.clear();
    }
    
    
}

/*
 * Forwards list-data events to a listener held through a weak reference, so a list model does not
 * keep that listener alive. After the listener is collected, the next event of any kind queues
 * removal of this wrapper from the model that sent it.
 */
package legacy.bd.ui;

import java.lang.ref.WeakReference;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class WeakListDataListener implements ListDataListener {

    private WeakReference<ListDataListener> listenerRef;
    public WeakListDataListener(ListDataListener listener) {
        listenerRef = new WeakReference<ListDataListener>(listener);
    }
    
    /**
     * Returns null once the wrapped listener has been collected.
     */
    public ListDataListener getListener() {
        return listenerRef.get();
    }

    public void intervalAdded(ListDataEvent e) {
        ListDataListener realListener = listenerRef.get();
        if(realListener != null)
            realListener.intervalAdded(e);
        else unregister(e.getSource());
    }

    public void intervalRemoved(ListDataEvent e) {
        ListDataListener realListener = listenerRef.get();
        if(realListener !=null)
            realListener.intervalRemoved(e);
        else unregister(e.getSource());        
    }

    public void contentsChanged(ListDataEvent e) {
        ListDataListener realListener = listenerRef.get();
        if(realListener !=null)
            realListener.contentsChanged(e);
        else unregister(e.getSource());
    }

    /**
     * The source must be a ListModel, or the queued cast fails. With a null source no removal is
     * queued, and the wrapper stays registered while forwarding nothing.
     */
    private void unregister(final Object src) {
        if(src != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    ((ListModel)src).
                            removeListDataListener(WeakListDataListener.this);
                }
            });
        }
    }
    
}

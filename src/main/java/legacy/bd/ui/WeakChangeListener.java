/*
 * Forwards change events to a listener held only through a weak reference, so registering this
 * wrapper does not keep that listener alive. Once the listener has been collected, the next event
 * queues removal of the wrapper from the event's source.
 */
package legacy.bd.ui;

import java.lang.ref.WeakReference;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.util.ChangeNotifier;

public class WeakChangeListener implements ChangeListener {

    
    private WeakReference<ChangeListener> listenerRef;
    public WeakChangeListener(ChangeListener listener) {
        listenerRef = new WeakReference<ChangeListener>(listener);
    }

    public void stateChanged(ChangeEvent e) {
        ChangeListener realListener = listenerRef.get();


        // The source must be a ChangeNotifier, or the cast in the queued task fails. Removal is
        // queued on the event thread instead of done here, so the source's list is not altered
        // during this dispatch.
        if (realListener == null) {
            final Object src = e.getSource();
            if(src != null)
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ChangeNotifier srcObj =
                                (ChangeNotifier)src;
                        srcObj.removeChangeListener(WeakChangeListener.this);
                    }
                });
        }else realListener.stateChanged(e);
    }

    @Override
    public String toString() {
        ChangeListener ref = listenerRef.get();
        // Shows null once the wrapped listener has been collected.
        return "WeakChangeListener: "+ref;
    }
    
    
    
}

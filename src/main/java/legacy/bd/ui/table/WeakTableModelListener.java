/*
 * Wraps a TableModelListener in a weak reference so the model does not keep it alive, and forwards
 * events to it while it still exists.
 */
package legacy.bd.ui.table;

import java.lang.ref.WeakReference;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class WeakTableModelListener implements TableModelListener {

    WeakReference<TableModelListener> listener;

    public WeakTableModelListener(TableModelListener t) {
        listener = new WeakReference<TableModelListener>(t);
    }

    public void tableChanged(TableModelEvent e) {
        TableModelListener t = listener.get();
        // Once the listener has been collected, the next event removes this wrapper from its
        // source, deferred so the source's listener list is not changed while it is firing.
        if (t==null) {
            unregister(e.getSource());
        } else {
            t.tableChanged(e);
        }
    }

    private void unregister(final Object src) {
        if (src!=null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    ((TableModel)src).removeTableModelListener(WeakTableModelListener.this);
                }
            });
        }
    }

}

/*
 * Tracks registered windows. Closing one disposes it and drops it from the list, while the bulk
 * call only hides the tracked windows.
 */
package legacy.bd.ui;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;

public class WindowManager {
    private ArrayList<Window> windows = new ArrayList<Window>();
    
    public WindowManager() {
        
    }
    
    public void register(final Window w) {
        // On a close request the window is disposed and unregistered through this listener.
        w.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                removeWindow(we.getWindow());
            }
        });
        this.windows.add(w);
    }
    
    private void removeWindow(Window w) {
        w.dispose();
        this.windows.remove(w);
    }
    
    /**
     * Windows are hidden, not disposed, and stay in the list.
     */
    public void closeAllWindws() {
        Iterator<Window> iter = windows.iterator();
        while(iter.hasNext()) {
            Window w = iter.next();
            w.setVisible(false);
        }
    }
    
}

/*
 * Base application frame that installs a status bar, a blocking glass pane set by the demo
 * capability, the small application icon and dispose-on-close, and tears down its content and
 * listeners when disposed.
 */
package legacy.bd.ui.util;

import java.awt.event.WindowListener;

import legacy.bd.framework.AppInfo;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.ui.BdStatusBar;
import legacy.bd.ui.BlockingPane;
import legacy.bd.ui.ResourceLoader;

import org.jdesktop.swingx.JXFrame;

/**
 * Base frame class to hold standard behaviors
 */

public class BdFrame extends JXFrame {

    public BdFrame(){
        super();
        setStatusBar(new BdStatusBar());
        setGlassPane(new BlockingPane(this, CapabilityManager.isDemo()));
        getGlassPane().setVisible(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setIconImage(ResourceLoader.loadImageAbsolute(AppInfo.smallIconUrl()));
    }

    @Override
    public void dispose(){
        getRootPane().getContentPane().removeAll();
        getRootPane().removeAll();
        // Listeners are removed before super.dispose, so none of them receive the window-closed
        // event that dispose fires.
        WindowListener[] listeners =  getWindowListeners();
        for(WindowListener list : listeners){
            removeWindowListener(list);
        }
        onDispose();
        super.dispose(); 
    }

    /**
     * Subclass hook that runs after content and listeners are cleared but before super.dispose.
     */
    public void onDispose(){}



}

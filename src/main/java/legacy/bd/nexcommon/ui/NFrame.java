/*
 * Abstract main application window. The constructor sets the title, icon and status bar and asks
 * the subclass to build its components. It then installs the demo watermark and the blocking glass
 * pane and finally adds nexusRoot to the content pane. Closing the window runs exit.
 */
package legacy.bd.nexcommon.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

import legacy.bd.framework.AppInfo;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.ui.BdStatusBar;
import legacy.bd.ui.BlockingPane;
import legacy.bd.ui.ResourceLoader;
import legacy.bd.ui.UIClient;
import legacy.bd.ui.WaterMark;

import org.jdesktop.swingx.JXFrame;

/**
 * This is the JFrame for Nexus applications.
 * Each nexus application extends this class by implementing the abstract methods.
 */
public abstract class NFrame extends JXFrame {

	protected NexusMainPanel nexusRoot;

    public NFrame() {
		// set application title
        setTitle(AppInfo.baseTitle());

        // Subclasses must assign nexusRoot here because it is added at the end of this
        // constructor; this runs before the subclass's own field initializers.
        initComponents();

        getRootPaneExt().setStatusBar(new BdStatusBar());
		this.setIconImage(ResourceLoader.loadImageAbsolute(AppInfo.smallIconUrl()));
		
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				exit();
			}
		});

        // License Operations
		WaterMark.defaultWaterMark = CapabilityManager.isDemo() ? new WaterMark("DEMO") : null;

        setGlassPane(new BlockingPane(CapabilityManager.isDemo()));
        getGlassPane().setVisible(true);
        
        getContentPane().add(nexusRoot);
    }
    
    protected abstract void initComponents();
    
    protected abstract void prepareClose();

    /**
     * prepareClose runs only after okToClose agrees, and right before System.exit(0) ends the JVM.
     */
    protected void exit() {
        if(UIClient.getInstance().okToClose()) {
            prepareClose();
            System.err.println("NFrame.exit at " + new Date());
            System.exit(0);
        }
    }


}

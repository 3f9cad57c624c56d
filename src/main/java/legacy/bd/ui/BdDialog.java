package legacy.bd.ui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;

import legacy.bd.framework.license.CapabilityManager;

/**
 * Dialog whose glass pane is a BlockingPane, so that input can be held off while a background
 * task runs for it; in demo mode the pane shows the water mark.
 */
public class BdDialog extends JDialog {

    public BdDialog(Window owner) {
        super(owner);
        init();
    }

    public BdDialog(Frame owner) {
        super(owner);
        init();
    }

    public BdDialog(Dialog owner) {
        super(owner);
        init();
    }

    private void init() {
        // The dialog itself is given, so the pane returns focus within this dialog when it stops
        // blocking.
        setGlassPane(new BlockingPane(this, CapabilityManager.isDemo()));
        // Shown from the start so the water mark is painted; it blocks nothing until listen is
        // called.
        getGlassPane().setVisible(true);
    }
}

/*
 * Modal settings dialog that hosts a SettingsPanel for the given processing types, either for
 * viewing a project's stored settings or for editing the user settings. A static flag marks
 * whether such a dialog is open. The flag is set on construction and cleared only once the window
 * has been disposed. Closing first hides the dialog, and DISPOSE_ON_CLOSE then disposes it, which
 * triggers windowClosed.
 */
package legacy.bd.nexcommon.settings.ui;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;

import javax.swing.JDialog;

import legacy.bd.nexcommon.settings.ProcessingTypes;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIClient;

public class ProcessingTypeDialog extends JDialog {

    private SettingsPanel panel;
    /**
     * Shared by all instances, so a later dialog's closing clears it even if another was created
     * in between.
     */
    private static boolean up;
    private boolean view;

    public ProcessingTypeDialog(Frame frame, ProcessingTypes types, boolean view) {
        super(frame);
        setTitle("Settings");
        this.view = view;
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                setVisible(false);
            }
            public void windowClosed(WindowEvent e) {
                up = false;
            }
        });
        up = true;
        panel = new SettingsPanel(this, types, view);
        getContentPane().add(panel);
        setSize(DialogUtil.getHeightRelativeScreenSize(0.5, 0.6));
        setModal(true);
        setLocation(DialogUtil.getCenteredLocation(frame, this));
    }

    public static boolean isUp() {
        return up;
    }
    
    /**
     * Loads the file's settings before switching the panel to show mode.
     */
    public void showProjectSettingsFile(File file) {
        panel.displayProcessedSampleSettings(file);
        panel.setShowMode();
    }
    
    public void loadUserSettings() {
        try {
            panel.displayUserSettings();
        } catch (FileNotFoundException fnf) {
            UIClient.getInstance().displayMessage("User settings file with defaults will be created");
        }
    }
}

package legacy.bd.nexcommon.ui;

import javax.swing.JPanel;

/**
 * A modifiable options panel that can be displayed via a
 * {@code CommonOptionsDialog}. To ensure that your options
 * model is save/unSave-able via a panel, make your panel
 * extend this class.
 */
public abstract class AbstractOptionsPanel extends JPanel {
    /**
     * Updates a model based on UI components contained in this panel
     *
     * @return true, if the updates where successful
     */
    public abstract boolean updateModel();

    /**
     * @return the title to use for this options panel
     */
    public abstract String getTitle();

    /* Data members */
    protected boolean shouldExit = true;

    /**
     * @return true, if this options dialog should
     * be disposed
     */
    public boolean shouldExit(){
        // Panels can set shouldExit to false to keep the dialog open after Ok, for example when
        // their input does not validate.
        return shouldExit;
    }

    /**
     * Called before this panel is displayed. Populates
     * the panel with current values from the model.
     */
    public void populate(){
        
    }
}

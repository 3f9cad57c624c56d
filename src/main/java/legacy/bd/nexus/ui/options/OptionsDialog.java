/*
 * Hosts an OptionsPanel in a dialog titled "Options", sized relative to the screen and centred on
 * its parent; isUpdated reports the panel's own flag.
 */
package legacy.bd.nexus.ui.options;

import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.solo.SoloPanel;
import legacy.bd.ui.DialogUtil;

public class OptionsDialog
    extends javax.swing.JDialog
{
    private OptionsPanel panel;
    
    /** Creates new form */
    public OptionsDialog(java.awt.Frame parent)
    {
        // Defaults to the non-solo edition.
        this(parent, false);
    }
    
	/** Creates new form */
	public OptionsDialog(java.awt.Frame parent, boolean isSoloEdition)
	{
		super(parent);
		initComponents(isSoloEdition);
		setSize(DialogUtil.getHeightRelativeScreenSize(0.60, 0.5));
		setLocation(DialogUtil.getCenteredDialogLocation(parent));
	}
	
	public boolean isUpdated()
	{
		return panel.isUpdated();
	}
	
    private void initComponents(boolean isSoloEdition)
    {
        setTitle("Options");
        
        // Changes can be applied when a project is open, or in the solo edition when the solo
        // panel is open; the && short-circuit means SoloPanel.currentInstance() is only consulted
        // in the solo edition.
        boolean applyable = (isSoloEdition && SoloPanel.currentInstance().opened()) || NexusCore.current().project() != null;
        panel = new OptionsPanel(this, isSoloEdition, applyable);
        getContentPane().add(panel);
    }
}

/*
 * Shows the current project's properties in a modal ProjectInfoDialog. The action keeps itself
 * enabled only while a project is open by re-checking on each NexusCore change event.
 */
package legacy.bd.nexus.ui.action;

import java.awt.event.ActionEvent;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.ui.loader.ProjectInfoDialog;
import legacy.bd.ui.SwingxUIClient;

public class ShowProjectInfoAction extends AbstractAction {
    public ShowProjectInfoAction() {
        super("Project Info");
        NexusCore.current().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                enableDisable();
            }
        }, 1);
        // Sets the initial state, since the listener reacts only to later changes.
        enableDisable();
    }
    
    private void enableDisable() {
        setEnabled(NexusCore.current().project() != null);
    }

    public void actionPerformed(ActionEvent evt) {
        Project project = NexusCore.current().project();
        Properties prop = project.getProperties();
        ProjectInfoDialog pid = new ProjectInfoDialog(SwingxUIClient.getFrame(), project, prop);
        pid.setModal(true);
        // The modal dialog blocks here until closed, so dispose runs only after the user is done.
        pid.setVisible(true);
        pid.dispose();
    }
}

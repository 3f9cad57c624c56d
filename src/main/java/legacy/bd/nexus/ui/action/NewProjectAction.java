/*
 * Menu action that starts new-project creation through NewProjectPanel.createNewProject.
 */
package legacy.bd.nexus.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import legacy.bd.nexus.ui.NewProjectPanel;

public class NewProjectAction extends AbstractAction {

    public NewProjectAction() {
        super("New Project");
    }

    public void actionPerformed(ActionEvent evt) {
        NewProjectPanel.createNewProject();
    }

}

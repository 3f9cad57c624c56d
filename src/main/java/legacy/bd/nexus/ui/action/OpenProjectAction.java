/*
 * Menu action that opens a project through the no-argument NewProjectPanel.openProject.
 */
package legacy.bd.nexus.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import legacy.bd.nexus.ui.NewProjectPanel;

public class OpenProjectAction extends AbstractAction {
    public OpenProjectAction() {
        super("Open Project");
    }

    public void actionPerformed(ActionEvent evt) {
        NewProjectPanel.openProject();
    }
}

/*
 * Opens a recent project whose path is stored in the clicked button's "project" client property.
 * When that file no longer exists, it removes the path from the recent list and shows a message.
 */
package legacy.bd.nexus.ui.action;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

import legacy.bd.framework.UISettings;
import legacy.bd.nexus.ui.NewProjectPanel;
import legacy.bd.ui.UIClient;

public class OpenRecentProjectAction extends AbstractAction {

    public void actionPerformed(ActionEvent e) {
        // Events from sources other than AbstractButton are ignored.
        if (e.getSource() instanceof AbstractButton) {
            System.out.println("Open project: " + ((AbstractButton)e.getSource()).getText());
            String project = (String)((AbstractButton)e.getSource()).getClientProperty("project");
            File file = new File(project);
            
            if (!file.exists()) {
                UISettings.removeResentProject(project);
                UIClient.getInstance().displayMessage("Unable to locate project " + project);
            } else {
                NewProjectPanel.openProject(file);
            }
        }
    }
}

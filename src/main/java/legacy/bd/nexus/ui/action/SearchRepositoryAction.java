/*
 * Opens the repository query dialog on the main frame, using the NexusDBClient for the logged-in
 * user.
 */
package legacy.bd.nexus.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import legacy.bd.client.ClientUserInstance;
import legacy.bd.client.NexusDBClient;
import legacy.bd.client.ui.DBQueryDialog;
import legacy.bd.net.User;
import legacy.bd.ui.SwingxUIClient;

public class SearchRepositoryAction extends AbstractAction {
    
    public SearchRepositoryAction() {
        super("Search Repository");
    }
    
    @Override
    public void actionPerformed(ActionEvent evt) {
        User user = ClientUserInstance.getUser();
        // Without a user from ClientUserInstance, the action does nothing.
        if (user == null) return;
        
        NexusDBClient client = NexusDBClient.get(user);
        DBQueryDialog queryDialog = new DBQueryDialog(SwingxUIClient.getFrame(), client);
        queryDialog.setVisible(true);
    }
   
}

/*
 * Saves a new virtual disk by sending the inherited form's name, quota and notes to the server
 * through the client for the given user, then confirms in a dialog and asks the parent panel to
 * repopulate.
 */
package legacy.bd.client.ui;

import java.rmi.RemoteException;

import javax.swing.JOptionPane;

import legacy.bd.client.NexusDBClient;
import legacy.bd.net.User;
import legacy.bd.util.CompletionException;
import legacy.bd.util.UserInputException;

public class CreateDiskPanel extends DiskPanel {

    public CreateDiskPanel(VirtualDiskPanel parent, User user) {
        super(parent, user);
    }

    @Override
    protected void performSave() {
        // The dialog and the repopulate run only after addVirtualDisk returns. Either failure is
        // rethrown wrapped in CompletionException, which must be unchecked because performSave
        // declares no exceptions.
        try {
            NexusDBClient.get(user).addVirtualDisk(getDiskName(), getQuota(), getNotes());
            JOptionPane.showMessageDialog(parentPanel.getTopLevelAncestor(), "Virtual Disk has been added.");
            parentPanel.populate();
        } catch (UserInputException ex) {
            throw new CompletionException(ex);
        } catch (RemoteException ex) {
            throw new CompletionException(ex);
        }
    }
}

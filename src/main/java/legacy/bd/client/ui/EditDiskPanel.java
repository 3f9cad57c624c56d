/*
 * Edit form for an existing virtual disk: setSelectedDisk loads the disk into the fields, and
 * performSave sends the name, quota and notes to the client, confirms, then repopulates the parent
 * list.
 */
package legacy.bd.client.ui;

import java.rmi.RemoteException;

import javax.swing.JOptionPane;

import legacy.bd.client.NexusDBClient;
import legacy.bd.net.User;
import legacy.bd.net.VirtualDisk;
import legacy.bd.util.CompletionException;
import legacy.bd.util.UserInputException;

/** A panel that allows the user to edit an existing virtual disk. */

public class EditDiskPanel extends DiskPanel {

    EditDiskPanel(VirtualDiskPanel parent, User user) {

        super(parent, user);

    }

    void setSelectedDisk(VirtualDisk disk) {

        // Used space feeds the inherited check that refuses a quota below it.
        this.usedDiskSpace = disk.getUsedSpace();
        // The name is locked, so the save sends the disk's existing name.
        nameField.setEditable(false);
        nameField.setText(disk.getName());
        // Integer division truncates, so a quota of 1500000 shows as 1 MB.
        quotaField.getModel().setValue(disk.getQuota() / MB);
        notesArea.setText(disk.getNotes());

    }

    protected void performSave() {

        try {

            NexusDBClient.get(user).editVirtualDisk(getDiskName(), getQuota(), getNotes());
            JOptionPane.showMessageDialog(parentPanel.getTopLevelAncestor(),
                    "Virtual Disk updated successfully.");
            parentPanel.populate();

        }
        catch(UserInputException ex) {
            // Input and remote errors are wrapped unchecked, so the Save action stops before
            // returning to the list.
            throw new CompletionException(ex);
        }
        catch(RemoteException ex) {
            throw new CompletionException(ex);
        }
        
    }

}

/*
 * Reuses the inherited user-creation form to edit an existing account. setSelectedUser fills the
 * fields from a User, locks the username and hides the password behind a placeholder until the
 * field is clicked. performSave sends the edited values through NexusDBClient.editUser, passing
 * null for the password when the field still holds the placeholder or is blank, then refreshes the
 * parent list and returns to the main panel. setSelectedUser and performSave both use the radio
 * buttons that addComponents creates, so addComponents must have run before either is called.
 */
package legacy.bd.client.ui;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import legacy.bd.client.ClientUserInstance;
import legacy.bd.client.NexusDBClient;
import legacy.bd.net.User;
import legacy.bd.util.CompletionException;
import legacy.bd.util.UserInputException;

/**
 * Panel for editing user details
 * 
 */
public class EditUserPanel extends CreateUserPanel {
    /**
     * The real password is never loaded into the form; this string fills the field instead, and
     * performSave and performSaveAndEmail compare against it to tell an untouched field from a
     * newly typed password.
     */
    private static final String FAKE_PWD_STR = "*******"; // placeholder shown instead of the real password

    /**
     * GUI
     */
    private JRadioButton activeButton;
    /**
     * Both buttons share a ButtonGroup, so exactly one is selected; the selection decides whether
     * performSave sends User.ACTIVE or User.INACTIVE.
     */
    private JRadioButton inActiveButton;

    /**
     * @param parent
     *            parent
     */
    public EditUserPanel(UserPanel parent) {
        super(parent);
    }

    /**
     * Set the specified user
     * 
     * @param user
     *            the current user
     */
    public void setSelectedUser(User user) {
        usernameField.setText(user.getUserName());
        realnameField.setText(user.getRealName());
        emailField.setText(user.getEmail());
        passwordField.setText(FAKE_PWD_STR);
        usernameField.setEditable(false);
        passwordField.setEditable(false); // editable on click.
        // A listener is added on every call, so after several selections one click runs several
        // identical handlers; each clears and unlocks the field, so the result is the same.
        passwordField.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Removing the placeholder means whatever the user types next is sent as the new
                // password.
                passwordField.setText(null);
                passwordField.setEditable(true);
            }
        });

        virtualDiskField.setText(user.getVirtualDisk());
        // status 0 means active
        if (User.ACTIVE == user.getStatus()) {
            // doClick fires the button's action listeners as a real click would, and the
            // ButtonGroup deselects the other button.
            activeButton.doClick();
        } else {
            inActiveButton.doClick();
        }
    }

    /**
     * @see CreateUserPanel#performSave()
     */
    protected boolean performSave() {
        if (isInputValid()) {
            User user = ClientUserInstance.getUserNoLogin();
            // With no current user no client can be built, so the save fails without a message.
            if (null == user)
                return false;
            NexusDBClient client = NexusDBClient.get(user);
            try {
                String pwd = getPassword();
                // For example, "*******" or "   " become null, while "abc" is sent as typed.
                pwd = (FAKE_PWD_STR.equals(pwd) || "".equals(pwd.trim())) ? null
                        : pwd;
                // status: 0 = active, 1 = inactive
                client.editUser(getUsername(), getRealname(), pwd, getEmail(),
                        getVirtualDisk(), (activeButton.isSelected()) ? User.ACTIVE
                                : User.INACTIVE);
                JOptionPane.showMessageDialog(parent.getParentFrame(),
                        "User details edited successfully.");
                parent.populate();
                showMainPanel();
                return true;
            } catch (RemoteException ex) {
                // Remote failures leave as an unchecked CompletionException, while a
                // UserInputException from the server is shown in a dialog and the method returns
                // false.
                throw new CompletionException(ex);
            } catch (UserInputException uie) {
                JOptionPane.showMessageDialog(parent.getParentFrame(),
                        "Could not edit user: " + uie.getMessage());
            }
        } else {
            JOptionPane.showMessageDialog(getTopLevelAncestor(),
                    "Specify user information.");
        }
        // Reached after invalid input or a rejection by the server.
        return false;
    }

    /**
     * Password and virtual disk are not required here, because an edit may keep the placeholder
     * password.
     */
    protected boolean isInputValid() {
        return !"".equals(getUsername()) && !"".equals(getRealname())
                && !"".equals(getEmail());
    }

    protected void performSaveAndEmail() {
        String pwd = getPassword();
        // The email step needs a newly entered password, so an untouched or blank field stops
        // before anything is saved.
        if (FAKE_PWD_STR.equals(pwd) || "".equals(pwd.trim())) {
            JOptionPane
                    .showMessageDialog(
                            parent.getParentFrame(),
                            "To perform this operation you need to specify/generate a new password.");
        } else {
            // sendEmail runs only when the save succeeded.
            if (performSave())
                super.sendEmail();
        }
    }

    /**
     * @see legacy.bd.client.ui.CreateUserPanel#addComponents()
     */
    protected void addComponents() {
        Box hbox = Box.createHorizontalBox();
        JLabel statusLbl = new JLabel("Status");
        statusLbl.setPreferredSize(new Dimension(80, 25));
        statusLbl.setMaximumSize(new Dimension(80, 25));
        statusLbl.setMaximumSize(new Dimension(80, 25));
        hbox.add(statusLbl);
        hbox.add(Box.createRigidArea(new Dimension(5,1)));
        
        activeButton = new JRadioButton("Active");
        inActiveButton = new JRadioButton("Inactive");
        
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(activeButton);
        buttonGroup.add(inActiveButton);
        // Active is selected by default, so a new panel always has a status chosen.
        activeButton.setSelected(true);
        
        hbox.add(activeButton);
        hbox.add(inActiveButton);
        hbox.add(Box.createHorizontalGlue());
        add(hbox);
    }
}

/*
 * Collects the fields for a new user account, creates the account on the server and can email the
 * new credentials. Each input row is a horizontal Box holding a fixed-width label and a
 * stretchable field, and the rows are stacked vertically with 5-pixel gaps. Subclasses can insert
 * rows through addComponents, ahead of the button row. Save and Save & Email switch the parent's
 * CardLayout back to the user list only after performSave reports success, while Cancel switches
 * back at once. Each server call uses the client for the current user and does nothing when there
 * is no user.
 */
package legacy.bd.client.ui;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import legacy.bd.client.ClientUserInstance;
import legacy.bd.client.NexusDBClient;
import legacy.bd.net.User;
import legacy.bd.ui.UIUtil;
import legacy.bd.util.CompletionException;
import legacy.bd.util.UserInputException;

public class CreateUserPanel extends JPanel{

    protected JTextField usernameField;
    protected JPasswordField passwordField;
    protected JTextField realnameField;
    protected JTextField emailField;
    protected JTextField virtualDiskField;
    protected UserPanel parent;
    protected JButton saveAndEmailButton;

    public CreateUserPanel(UserPanel parent){
        this.parent = parent;
        initComponents();
    }

    private void initComponents(){
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        Box hbox = Box.createHorizontalBox();
        usernameField = new JTextField();
        // Width may stretch from 100 to 1000 while height is pinned at 25, so rows grow only
        // sideways; labels are capped at 80 wide so the fields line up.
        usernameField.setPreferredSize(new Dimension(100, 25));
        usernameField.setMinimumSize(new Dimension(100, 25));
        usernameField.setMaximumSize(new Dimension(1000, 25));
        JLabel usrLbl = new JLabel("Username");
        usrLbl.setPreferredSize(new Dimension(80, 25));
        usrLbl.setMaximumSize(new Dimension(80, 25));
        usrLbl.setMaximumSize(new Dimension(80, 25));
        hbox.add(usrLbl);
        hbox.add(Box.createRigidArea(new Dimension(5, 1)));
        hbox.add(usernameField);
        add(hbox);
        add(Box.createRigidArea(new Dimension(1, 5)));
        hbox = Box.createHorizontalBox();
        passwordField = new JPasswordField();
        passwordField.setPreferredSize(new Dimension(100, 25));
        passwordField.setMinimumSize(new Dimension(100, 25));
        passwordField.setMaximumSize(new Dimension(1000, 25));
        JLabel pwdLbl = new JLabel("Password");
        pwdLbl.setPreferredSize(new Dimension(80, 25));
        pwdLbl.setMaximumSize(new Dimension(80, 25));
        pwdLbl.setMaximumSize(new Dimension(80, 25));
        hbox.add(pwdLbl);
        hbox.add(Box.createRigidArea(new Dimension(5, 1)));
        hbox.add(passwordField);
        hbox.add(Box.createRigidArea(new Dimension(5, 1)));
        // Fills the password field with a server-generated value as an alternative to typing one.
        hbox.add(new JButton(new AbstractAction(
                "Generate Password"){

            public void actionPerformed(ActionEvent evt) {
                generatePassword();
            }

        }));
        add(hbox);
        add(Box.createRigidArea(new Dimension(1, 5)));
        hbox = Box.createHorizontalBox();
        realnameField = new JTextField();
        realnameField.setPreferredSize(new Dimension(100, 25));
        realnameField.setMinimumSize(new Dimension(100, 25));
        realnameField.setMaximumSize(new Dimension(1000, 25));
        JLabel nameLbl = new JLabel("Real Name");
        nameLbl.setPreferredSize(new Dimension(80, 25));
        nameLbl.setMaximumSize(new Dimension(80, 25));
        nameLbl.setMaximumSize(new Dimension(80, 25));
        hbox.add(nameLbl);
        hbox.add(Box.createRigidArea(new Dimension(5, 1)));
        hbox.add(realnameField);
        add(hbox);

        add(Box.createRigidArea(new Dimension(1, 5)));
        hbox = Box.createHorizontalBox();
        emailField = new JTextField();
        emailField.setPreferredSize(new Dimension(100, 25));
        emailField.setMinimumSize(new Dimension(100, 25));
        emailField.setMaximumSize(new Dimension(1000, 25));
        JLabel emailLbl = new JLabel("Email");
        emailLbl.setPreferredSize(new Dimension(80, 25));
        emailLbl.setMaximumSize(new Dimension(80, 25));
        emailLbl.setMaximumSize(new Dimension(80, 25));
        hbox.add(emailLbl);
        hbox.add(Box.createRigidArea(new Dimension(5, 1)));
        hbox.add(emailField);
        add(hbox);

        add(Box.createRigidArea(new Dimension(1, 5)));
        hbox = Box.createHorizontalBox();
        virtualDiskField = new JTextField();
        virtualDiskField.setPreferredSize(new Dimension(100, 25));
        virtualDiskField.setMinimumSize(new Dimension(100, 25));
        virtualDiskField.setMaximumSize(new Dimension(1000, 25));
        JLabel virtualDiskLbl = new JLabel("Virtual Disk");
        virtualDiskLbl.setPreferredSize(new Dimension(80, 25));
        virtualDiskLbl.setMaximumSize(new Dimension(80, 25));
        virtualDiskLbl.setMaximumSize(new Dimension(80, 25));
        hbox.add(virtualDiskLbl);
        hbox.add(Box.createRigidArea(new Dimension(5, 1)));
        hbox.add(virtualDiskField);
        add(hbox);

        add(Box.createRigidArea(new Dimension(1, 5)));

        // Hook called after the five standard rows and before the buttons, so subclass rows appear
        // above the button bar.
        addComponents();

        // Kept in a field, unlike the Save and Cancel buttons, so it stays reachable after
        // construction.
        saveAndEmailButton = new JButton(new AbstractAction(
                "Save & Email"){

            public void actionPerformed(ActionEvent evt) {
                performSaveAndEmail();
            }

        });


        JPanel buttonPanel = UIUtil.createButtonPanel(new JButton[]{
                    new JButton(new AbstractAction(
                "Save"){

            public void actionPerformed(ActionEvent evt) {
                // Stays on this form when saving fails, so the user can correct the input.
                if (performSave()){
                    showMainPanel();
                }
            }

        }),
        new JButton(new AbstractAction(
                "Cancel"){

            // Cancel leaves the typed values in place; clear must be called separately to reset
            // them.
            public void actionPerformed(ActionEvent evt) {
                showMainPanel();
            }

        }), saveAndEmailButton}, true, 5);


        hbox = Box.createHorizontalBox();
        hbox.add(buttonPanel);

        // The glue takes up spare height, so the button row sits at the bottom.
        add(Box.createVerticalGlue());
        add(hbox);
    }

    public void clear(){
        usernameField.setText(null);
        passwordField.setText(null);
        realnameField.setText(null);
        emailField.setText(null);
        virtualDiskField.setText(null);
    }

    protected void addComponents(){}

    /**
     * Assumes the parent uses a CardLayout with a card named "UserListPanel"; the cast fails
     * otherwise.
     */
    protected void showMainPanel(){
        CardLayout cl =
                (CardLayout)(parent.getLayout());
        cl.show(parent, "UserListPanel");
    }

    /**
     * All five values must be non-empty. Text fields are trimmed first but the password is not, so
     * a username of "  " is rejected while a password of "  " passes.
     */
    protected boolean isInputValid(){
        return !("".equals(getUsername()) || "".equals(getRealname())
                || "".equals(getPassword()) || "".equals(getEmail())
                || "".equals(getVirtualDisk()));
    }

    protected String getUsername(){
        return usernameField.getText() != null ? usernameField.getText().trim() : "";
    }

    protected String getRealname(){
        return realnameField.getText() != null ? realnameField.getText().trim() : "";
    }

    /**
     * Converts the char array to a String; an empty array gives "", so isInputValid treats the
     * password as missing.
     */
    protected String getPassword(){
        char[] pwdChar = passwordField.getPassword();
        if (pwdChar != null && pwdChar.length > 0){
            return new String(pwdChar);
        }else{
            return "";
        }
    }

    protected String getEmail(){
        return emailField.getText() != null ? emailField.getText().trim() : "";
    }

    protected String getVirtualDisk(){
        return virtualDiskField.getText() != null ? virtualDiskField.getText().trim() : "";
    }

    /**
     * 
     * @return Indicates if the user has been created successfully.
     */
    protected boolean performSave(){
        if (! isInputValid()){
            JOptionPane.showMessageDialog(getTopLevelAncestor(), "All fields are required.");
            return false;
        }
        // With no current user there is no client, and this returns false without showing any
        // message.
        NexusDBClient client = getDbClient();
        if (client == null){
            return false;
        }
        try {
            // The inner try turns server-reported input problems into a dialog and a false result.
            // A RemoteException passes to the outer catch and is rethrown wrapped in
            // CompletionException.
            try {
                client.addUser(getUsername(), getRealname(), getPassword(), getEmail(), getVirtualDisk());
                JOptionPane.showMessageDialog(parent.getParentFrame(), "User created successfully");
            } catch (UserInputException uie) {
                JOptionPane.showMessageDialog(parent.getParentFrame(),
                        "Could not create user: " + uie.getMessage());
                return false;
            }
            // The parent list is refreshed only after a successful addUser.
            parent.populate();
            return true;
        } catch (RemoteException re) {
            throw new CompletionException(re);
        }
    }

    /**
     * Makes the password field editable before filling it; failures from the server are rethrown
     * as CompletionException.
     */
    private void generatePassword(){
        NexusDBClient client = getDbClient();
        if (client == null){
            return;
        }
        passwordField.setEditable(true);

        try {
            passwordField.setText(client.getRandomPassword());
        } catch (UserInputException ex) {
            throw new CompletionException(ex);
        } catch (RemoteException re) {
            throw new CompletionException(re);
        }
    }

    /**
     * Sends the credentials as they currently stand in the fields, so it must run before the form
     * is cleared; the body comes from getMessage.
     */
    protected void sendEmail(){
        NexusDBClient client = getDbClient();
        if (client == null){
            return;
        }
        try {
            client.sendEmail(getRealname(), getUsername(), getPassword(), getEmail(),
                    "Nexus DB Account Registration", getMessage());
        } catch (UserInputException ex) {
            throw new CompletionException(ex);
        } catch (RemoteException re) {
            throw new CompletionException(re);
        }
    }

    /**
     * Returns null when ClientUserInstance yields no user, and each caller then returns without
     * doing anything.
     */
    private NexusDBClient getDbClient(){
        User user = ClientUserInstance.getUserNoLogin();
        if (user == null){
            return null;
        }
        return NexusDBClient.get(user);
    }

    /**
     * The body embeds the plain-text password read from the field, along with the real name and
     * the username.
     */
    protected String getMessage(){
        return "Dear " + getRealname() + ",\n\nYour Nexus DB account has been activated. "
                + "Your user name and password are:\nUser Name: " + getUsername() + "\nPassword: " + getPassword()
                + "\n\nYou will be able to change your password after successfully logging into Nexus DB."
                + "\n\nThank you,\nNexus DB Administrator";
    }

    /**
     * Email is sent only after a successful save and before the form switches away, reusing the
     * same field values that were saved.
     */
    protected void performSaveAndEmail(){
        if (performSave()){
            sendEmail();
            showMainPanel();
        }
    }
}

/*
 * Form for changing the logged-in user's password with three masked fields. Submit checks that all
 * three are non-blank and that both new entries match, stopping at the first failed check with a
 * message. It then asks the server to change the password, clears the fields and reports success;
 * client failures are rethrown as CompletionException with a fixed message. Clear empties all
 * fields.
 */
package legacy.bd.nexus.ui.db;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import legacy.bd.client.ClientUserInstance;
import legacy.bd.client.NexusDBClient;
import legacy.bd.net.User;
import legacy.bd.ui.UIClient;
import legacy.bd.util.CompletionException;
import legacy.bd.util.UserInputException;

public class ChangePasswordPanel extends JPanel {

    private JPasswordField oldPasswordField;
    private JPasswordField newPwdField1;
    private JPasswordField newPwdField2;

    public ChangePasswordPanel() {
        initComponents();
    }

    /**
     * Stacks three label-and-field rows, each fixed at 120x25, followed by a row with the Submit
     * and Clear buttons.
     */
    private void initComponents() {
        Box vbox = Box.createVerticalBox();
        vbox.add(Box.createVerticalStrut(10));
        Box hbox = Box.createHorizontalBox();
        oldPasswordField = new JPasswordField();
        oldPasswordField.setPreferredSize(new Dimension(120, 25));
        JLabel lbl = new JLabel("Current Password");
        lbl.setPreferredSize(new Dimension(120, 25));
        hbox.add(lbl);
        hbox.add(Box.createHorizontalStrut(5));
        hbox.add(oldPasswordField);
        vbox.add(hbox);
        vbox.add(Box.createVerticalStrut(5));

        hbox = Box.createHorizontalBox();
        newPwdField1 = new JPasswordField();
        newPwdField1.setPreferredSize(new Dimension(120, 25));
        lbl = new JLabel("New Password");
        lbl.setPreferredSize(new Dimension(120, 25));
        hbox.add(lbl);
        hbox.add(Box.createHorizontalStrut(5));
        hbox.add(newPwdField1);
        vbox.add(hbox);
        vbox.add(Box.createVerticalStrut(5));

        hbox = Box.createHorizontalBox();
        newPwdField2 = new JPasswordField();
        newPwdField2.setPreferredSize(new Dimension(120, 25));
        lbl = new JLabel("Retype new Password");
        lbl.setPreferredSize(new Dimension(120, 25));
        hbox.add(lbl);
        hbox.add(Box.createHorizontalStrut(5));
        hbox.add(newPwdField2);
        vbox.add(hbox);
        vbox.add(Box.createVerticalStrut(5));

        hbox = Box.createHorizontalBox();
        JButton submitButton = new JButton(new AbstractAction("Submit") {

            public void actionPerformed(ActionEvent e) {
                submit();
            }
        });
        submitButton.setPreferredSize(new Dimension(80, 25));
        hbox.add(submitButton);
        JButton clearButton = new JButton(new AbstractAction("Clear") {

            public void actionPerformed(ActionEvent e) {
                clear();
            }
        });
        clearButton.setPreferredSize(new Dimension(80, 25));
        hbox.add(clearButton);
        vbox.add(hbox);

        add(vbox);
    }

    private void clear() {
        oldPasswordField.setText(null);
        newPwdField1.setText(null);
        newPwdField2.setText(null);
    }

    private void submit() {
        // Whitespace-only input counts as not specified, because each blank check trims the text
        // first.
        String oldPwd = new String(oldPasswordField.getPassword());
        String newPwd1 = new String(newPwdField1.getPassword());
        String newPwd2 = new String(newPwdField2.getPassword());

        if (oldPwd == null || "".equals(oldPwd.trim())) {
            UIClient.getInstance().displayMessage("Current password has not been specified.");
            return;
        }
        if (newPwd1 == null || "".equals(newPwd1.trim())) {
            UIClient.getInstance().displayMessage("New password has not been specified.");
            return;
        }
        if (newPwd2 == null || "".equals(newPwd2.trim())) {
            UIClient.getInstance().displayMessage("New password has not been retyped.");
            return;
        }
        // Compared untrimmed, so "abc " and "abc" count as different and are rejected.
        if (!newPwd1.equals(newPwd2)) {
            UIClient.getInstance().displayMessage("New password has not been retyped correctly.");
            return;
        }

        User user = ClientUserInstance.getUser();
        try {
            // The current password goes to the server as typed; the server decides whether it is
            // correct.
            NexusDBClient.get(user).changeUserPassword(oldPwd, newPwd1);
            // Fields are cleared only after success; on failure they keep what the user typed.
            clear();
            UIClient.getInstance().displayMessage("Password changed successfully.");
        } catch (RemoteException ex) {
            throw new CompletionException(ex, "Failed to change password.");
        } catch (UserInputException ex) {
            throw new CompletionException(ex, "Failed to change password.");
        }
    }
}

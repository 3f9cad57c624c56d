/*
 * Collects a domain and a username in a modal form and asks NexusDBClient to reset that user's
 * password. The constructor builds the form, fills in the given domain, then shows the dialog
 * modally, so it does not return until the dialog is disposed. Submit checks that both fields are
 * non-empty, makes the reset call, reports success and disposes the dialog. Cancel only disposes
 * it. A failed reset call is rethrown as a CompletionException, and the dialog stays open.
 */
package legacy.bd.client.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import legacy.bd.client.NexusDBClient;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIUtil;
import legacy.bd.util.CompletionException;
import legacy.bd.util.UserInputException;

/**
 * Permits one to submit the needed information to reset password.
 */
public class PasswordResetDialog extends JDialog {
    /** The user domain.*/
    private JTextField domainField;

    /** The username for whom password is to be reset. */
    private JTextField usernameField;

    /**
     * The caller gets control back only after the user submits successfully or cancels, because
     * setVisible below blocks on a modal dialog.
     */
    public PasswordResetDialog(Frame parentFrame, String domain) {
        super(parentFrame);
        setTitle("Reset Password");
        initComponents();
        // Must come after initComponents, which is where domainField is created; calling setText
        // earlier would throw a NullPointerException.
        domainField.setText(domain);
        setSize(DialogUtil.getHeightRelativeScreenSize(.4, .14));
        setLocation(DialogUtil.getCenter(this));
        // Modality has to be set before setVisible for the call to block; the reverse order would
        // show a non-blocking dialog.
        setModal(true);
        setVisible(true);
    }

    /**
     * Builds a vertical stack of two rows, username first and domain second. Each label is fixed
     * at 60x25, and each field keeps a 25 pixel height while its width may stretch from 100 to
     * 1000.
     */
    private void initComponents() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10,
                    10));
        Box hbox = Box.createHorizontalBox();
        usernameField = new JTextField();
        usernameField.setPreferredSize(new Dimension(100, 25));
        usernameField.setMinimumSize(new Dimension(100, 25));
        usernameField.setMaximumSize(new Dimension(1000, 25));
        JLabel usernameLbl = new JLabel("Username");
        usernameLbl.setPreferredSize(new Dimension(60, 25));
        usernameLbl.setMinimumSize(new Dimension(60, 25));
        usernameLbl.setMaximumSize(new Dimension(60, 25));
        hbox.add(usernameLbl);
        hbox.add(usernameField);
        panel.add(hbox);
        panel.add(Box.createRigidArea(new Dimension(1, 5)));
        hbox = Box.createHorizontalBox();
        domainField = new JTextField();
        domainField.setPreferredSize(new Dimension(100, 25));
        domainField.setMinimumSize(new Dimension(100, 25));
        domainField.setMaximumSize(new Dimension(1000, 25));
        JLabel nameLbl = new JLabel("Domain");
        nameLbl.setPreferredSize(new Dimension(60, 25));
        nameLbl.setMinimumSize(new Dimension(60, 25));
        nameLbl.setMaximumSize(new Dimension(60, 25));
        hbox.add(nameLbl);
        hbox.add(domainField);
        panel.add(hbox);
        panel.add(Box.createRigidArea(new Dimension(1, 5)));
        // The content pane of a JDialog uses BorderLayout, so the form goes in the centre and the
        // buttons go to the south edge.
        getContentPane().add(panel);
        JPanel buttonPanel = UIUtil.createActionPanel(new Action[] {
                    new AbstractAction("Submit") {
                        public void actionPerformed(ActionEvent evt) {
                            submitResetInfo();
                        }
                    },
                    new AbstractAction("Cancel") {
                        public void actionPerformed(ActionEvent evt) {
                            exit();
                        }
                    }
                }, true, 5);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    }

    private void submitResetInfo() {
        String domain = domainField.getText();
        String username = usernameField.getText();

        // Only the empty string is rejected, so a value such as " " passes and is sent unchanged.
        if ((domain == null) || "".equals(domain)) {
            SwingxUIClient.getInstance().displayMessage(this,
                "Domain is required to reset password.", "Message");
            return;
        }

        if ((username == null) || "".equals(username)) {
            SwingxUIClient.getInstance().displayMessage(this,
                "Username is required to reset password.", "Message");
            return;
        }

        // Both failure types are wrapped the same way and skip exit(), so the user can correct the
        // fields and submit again.
        try {
            NexusDBClient.resetPassword(domain, username);
            SwingxUIClient.getInstance().displayMessage(this,
                "New password has been emailed to you.", "Message");
        } catch (UserInputException uiex) {
            throw new CompletionException(uiex);
        } catch (RemoteException rex) {
            throw new CompletionException(rex);
        }

        // Reached only after the reset call returned and the success message was shown.
        exit();
    }

    private void exit() {
        dispose();
    }
}

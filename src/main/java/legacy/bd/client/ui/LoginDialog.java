/*
 * Collects a username, password and domain in a modal dialog built from three label-and-field
 * rows, an Ok/Cancel action panel and two links. Callers construct it, call setVisible(true),
 * which blocks until exit disposes the dialog, then check isCanceled before reading the getters.
 * Ok, or pressing Enter in any field, sets canceled to false. Cancel, either link, or closing the
 * window leaves it true. Each link closes the dialog as canceled and then creates the registration
 * or password-reset dialog, passing the domain typed so far.
 */
package legacy.bd.client.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;

import org.jdesktop.swingx.JXHyperlink;

/**
 * A pop-up to enter username, password and domain.
 */
public class LoginDialog extends JDialog {

	private JTextField usernameField;
	private JPasswordField pwdField;
	private JTextField domainField;
	private boolean canceled;

	public LoginDialog(Frame frame) {
		super(frame);
		setTitle("Login");
		initComponents();
		// Starts true, so a window closed without pressing Ok counts as canceled.
		canceled = true;
		// pack works out the height the rows need. Only that height is kept, while the width is
		// taken from DialogUtil, so the fields get more width without extra vertical space.
		pack();
		Dimension forHeight = getSize();
		Dimension wider = DialogUtil.getHeightRelativeScreenSize(0.4,0.18);
		setSize(new Dimension(wider.width, forHeight.height));
		setLocation(DialogUtil.getCenter(this));
		setModal(true);
	}

	/**
	 * Only non-null values are prefilled, so passing null leaves that field empty.
	 */
	public LoginDialog(Frame frame, String username, String domain) {
		this(frame);
		if (username != null) usernameField.setText(username);
		if (domain != null) domainField.setText(domain);
	}

	private void initComponents() {
		this.getContentPane().setLayout(new BoxLayout(this.getContentPane(), BoxLayout.Y_AXIS));
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		panel.add(Box.createHorizontalGlue());

		usernameField = new JTextField();
		// Minimum, preferred and maximum height are all 25, so BoxLayout keeps each row one line
		// tall while still letting the field widen up to 1000.
		usernameField.setPreferredSize(new Dimension(100, 25));
		usernameField.setMinimumSize(new Dimension(100, 25));
		usernameField.setMaximumSize(new Dimension(1000, 25));
		JLabel usrLbl = new JLabel("Username");
		// Every label is fixed at 100 wide, so the three fields start at the same x position and
		// line up.
		usrLbl.setPreferredSize(new Dimension(100, 25));
		usrLbl.setMaximumSize(new Dimension(100, 25));
		usrLbl.setMaximumSize(new Dimension(100, 25));
		Box hbox = Box.createHorizontalBox();
		hbox.add(usrLbl);
		hbox.add(Box.createRigidArea(new Dimension(5, 1)));
		hbox.add(usernameField);
		this.add(hbox);
		panel.add(hbox);
		panel.add(Box.createVerticalStrut(5));

		pwdField = new JPasswordField();
		pwdField.setPreferredSize(new Dimension(100, 25));
		pwdField.setMinimumSize(new Dimension(100, 25));
		pwdField.setMaximumSize(new Dimension(1000, 25));
		JLabel pwdLbl = new JLabel("Password");
		pwdLbl.setPreferredSize(new Dimension(100, 25));
		pwdLbl.setMaximumSize(new Dimension(100, 25));
		pwdLbl.setMaximumSize(new Dimension(100, 25));
		hbox = Box.createHorizontalBox();
		hbox.add(pwdLbl);
		hbox.add(Box.createRigidArea(new Dimension(5, 1)));
		hbox.add(pwdField);
		panel.add(hbox);
		panel.add(Box.createVerticalStrut(5));

		domainField = new JTextField();
		domainField.setPreferredSize(new Dimension(100, 25));
		domainField.setMinimumSize(new Dimension(100, 25));
		domainField.setMaximumSize(new Dimension(1000, 25));
		hbox = Box.createHorizontalBox();
		JLabel domainLbl = new JLabel("Domain");
		domainLbl.setPreferredSize(new Dimension(100, 25));
		domainLbl.setMaximumSize(new Dimension(100, 25));
		domainLbl.setMaximumSize(new Dimension(100, 25));
		hbox.add(domainLbl);
		hbox.add(Box.createRigidArea(new Dimension(5, 1)));
		hbox.add(domainField);
		panel.add(hbox);
		panel.add(Box.createHorizontalGlue());

		this.getContentPane().add(panel);

		Action[] actions = new Action[]{
			new AbstractAction("Ok") {
				public void actionPerformed(ActionEvent evt) {
					LoginDialog.this.exit(false);
				}
			},
			new AbstractAction("Cancel") {
				public void actionPerformed(ActionEvent evt) { 
					LoginDialog.this.exit(true);
				}
			}};
		this.getContentPane().add(UIUtil.createActionPanel(actions, true, 10));

		domainField.setAction(actions[0]);// If the return key is pressed in a textfield
		pwdField.setAction(actions[0]);  // the dialog is considered dismissed
		usernameField.setAction(actions[0]);
		
		this.getContentPane().add(Box.createVerticalGlue());

		hbox = Box.createHorizontalBox();
		hbox.add(Box.createHorizontalStrut(5));
		hbox.add(new JXHyperlink(new AbstractAction("Register Account") {
			// exit(true) runs first, ending this dialog's modal wait and reporting a cancel to the
			// caller. The new dialog then gets the same owner frame and the current domain text.
			public void actionPerformed(ActionEvent evt) { exit(true);
			new UserRegistrationDialog((Frame)getOwner(), domainField.getText());
		}}));
		hbox.add(Box.createHorizontalGlue());
		hbox.add(new JXHyperlink(new AbstractAction("Forgot Password") {
			public void actionPerformed(ActionEvent evt) { exit(true);
			new PasswordResetDialog((Frame)getOwner(), domainField.getText());
		}}));
		hbox.add(Box.createHorizontalStrut(5));
		this.getContentPane().add(hbox);
		this.getContentPane().add(Box.createRigidArea(new Dimension(1,5)));
	}

	/**
	 * The flag is recorded before dispose because dispose ends the blocking setVisible call, and
	 * the caller reads isCanceled right after it.
	 */
	private void exit(boolean canceled) {
		this.canceled = canceled;
		this.dispose();
	}

	public boolean isCanceled() {
		return canceled;
	}

	/**
	 * Surrounding whitespace is removed, so " x " is returned as "x".
	 */
	public String getUsername() {
		String name = usernameField.getText();
		return (name != null ? name.trim() : name);
	}

	/**
	 * Builds a new String from the field's char array without trimming, so leading or trailing
	 * spaces count as part of the password.
	 */
	public String getPassword() {
		char[] pwdChr = pwdField.getPassword();
		return (pwdChr != null ? new String(pwdChr) : null);
	}

	public String getDomain() {
		String domain = domainField.getText();
		return (domain != null ? domain.trim() : domain); }

	public static void main(String[] args) {
		// Shows the dialog on its own, with a fresh Frame as owner.
		new LoginDialog(new Frame()).setVisible(true);
	}
}

/*
 * Collects a person's details and sends a registration request for a domain through
 * NexusDBClient.registerAccount. The constructor builds the form, fills in the domain passed to
 * it, then shows the dialog modally, so it returns only after the dialog is disposed. Submit
 * checks the four required fields, then sends the details together with the CapabilityManager
 * serial number. It shows one of two confirmation messages and closes; Cancel closes without
 * sending.
 */
package legacy.bd.client.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import legacy.bd.client.NexusDBClient;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIUtil;
import legacy.bd.util.CompletionException;
import legacy.bd.util.UserInputException;

public class UserRegistrationDialog extends JDialog {

	private JTextField firstnameField;
	private JTextField lastnameField;
	private JTextField emailField;
	private JTextField domainField;
	private JTextArea addressField;
	private JTextField phoneNumberField;

	public UserRegistrationDialog(Frame parentFrame, String domainName) {
		super(parentFrame);
		setTitle("Register Account");
		initComponents();
		// The domain is set after initComponents because the field is created there. The field
		// stays editable, so the user may change the domain passed in.
		domainField.setText(domainName);
		setSize(DialogUtil.getHeightRelativeScreenSize(0.4, 0.3));
		setLocation(DialogUtil.getCenter(this));
		// Modal, so setVisible(true) blocks this constructor until exit() disposes the dialog or
		// the window is closed.
		setModal(true);
		setVisible(true);
	}

	private void initComponents() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// Each one-line row pairs a 60x25 label with a field whose width can stretch from 100 to
		// 1000 px while its height stays 25. The BoxLayout can widen these fields but never make
		// them taller. Rows are separated by 5 px rigid gaps.
		Box hbox = Box.createHorizontalBox();
		firstnameField = new JTextField();
		firstnameField.setPreferredSize(new Dimension(100, 25));
		firstnameField.setMinimumSize(new Dimension(100, 25));
		firstnameField.setMaximumSize(new Dimension(1000, 25));
		JLabel firstnameLbl = new JLabel("First Name");
		firstnameLbl.setPreferredSize(new Dimension(60, 25));
		firstnameLbl.setMinimumSize(new Dimension(60, 25));
		firstnameLbl.setMaximumSize(new Dimension(60, 25));
		hbox.add(firstnameLbl);
		hbox.add(firstnameField);
		panel.add(hbox);
		panel.add(Box.createRigidArea(new Dimension(1, 5)));

		hbox = Box.createHorizontalBox();
		lastnameField = new JTextField();
		lastnameField.setPreferredSize(new Dimension(100, 25));
		lastnameField.setMinimumSize(new Dimension(100, 25));
		lastnameField.setMaximumSize(new Dimension(1000, 25));
		JLabel lastnameLbl = new JLabel("Last Name");
		lastnameLbl.setPreferredSize(new Dimension(60, 25));
		lastnameLbl.setMinimumSize(new Dimension(60, 25));
		lastnameLbl.setMaximumSize(new Dimension(60, 25));
		hbox.add(lastnameLbl);
		hbox.add(lastnameField);
		panel.add(hbox);
		panel.add(Box.createRigidArea(new Dimension(1, 5)));

		hbox = Box.createHorizontalBox();
		emailField = new JTextField();
		emailField.setPreferredSize(new Dimension(100, 25));
		emailField.setMinimumSize(new Dimension(100, 25));
		emailField.setMaximumSize(new Dimension(1000, 25));
		JLabel emailLbl = new JLabel("Email");
		emailLbl.setMinimumSize(new Dimension(60, 25));
		emailLbl.setMaximumSize(new Dimension(60, 25));
		emailLbl.setPreferredSize(new Dimension(60, 25));
		hbox.add(emailLbl);
		hbox.add(emailField);
		panel.add(hbox);
		panel.add(Box.createRigidArea(new Dimension(1, 5)));

		hbox = Box.createHorizontalBox();
		domainField = new JTextField();
		domainField.setPreferredSize(new Dimension(100, 25));
		domainField.setMinimumSize(new Dimension(100, 25));
		domainField.setMaximumSize(new Dimension(1000, 25));
		JLabel domainlLbl = new JLabel("Domain");
		domainlLbl.setMinimumSize(new Dimension(60, 25));
		domainlLbl.setMaximumSize(new Dimension(60, 25));
		domainlLbl.setPreferredSize(new Dimension(60, 25));
		hbox.add(domainlLbl);
		hbox.add(domainField);
		panel.add(hbox);
		panel.add(Box.createRigidArea(new Dimension(1, 5)));

		hbox = Box.createHorizontalBox();
		// Unlike the other rows, the address area in its scroll pane has no size limits set, so it
		// is the row that can take extra height.
		addressField = new JTextArea();
		JLabel addressLbl = new JLabel("Address");
		addressLbl.setPreferredSize(new Dimension(60, 25));
		addressLbl.setMinimumSize(new Dimension(60, 25));
		addressLbl.setMaximumSize(new Dimension(60, 25));
		hbox.add(addressLbl);
		hbox.add(new JScrollPane(addressField));
		panel.add(hbox);
		panel.add(Box.createRigidArea(new Dimension(1, 5)));

		hbox = Box.createHorizontalBox();
		phoneNumberField = new JTextField();
		phoneNumberField.setPreferredSize(new Dimension(100, 25));
		phoneNumberField.setMinimumSize(new Dimension(100, 25));
		phoneNumberField.setMaximumSize(new Dimension(1000, 25));
		JLabel phoneLbl = new JLabel("Phone");
		phoneLbl.setPreferredSize(new Dimension(60, 25));
		phoneLbl.setMinimumSize(new Dimension(60, 25));
		phoneLbl.setMaximumSize(new Dimension(60, 25));
		hbox.add(phoneLbl);
		hbox.add(phoneNumberField);
		panel.add(hbox);
		// With no constraint, the form fills the centre of the content pane's BorderLayout, and
		// the buttons go to the south edge.
		getContentPane().add(panel);
		JPanel buttonPanel = UIUtil.createActionPanel(new Action[] {
				new AbstractAction("Submit") {
					public void actionPerformed(ActionEvent evt) {
						submitRegistration();
					}
				},
				new AbstractAction("Cancel") {
					public void actionPerformed(ActionEvent evt) {
						exit();
					}
				} }, true, 5);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

	}

	private void submitRegistration() {
		String firstname = firstnameField.getText();
		String lastname = lastnameField.getText();
		String email = emailField.getText();
		String domain = domainField.getText();
		// Checks run in form order and stop at the first blank field, and whitespace-only text
		// counts as blank. For example, empty first and last names report only the first name. The
		// dialog stays open so the user can correct it.
		if (firstname == null || "".equals(firstname.trim())) {
			SwingxUIClient.getInstance().displayMessage(this,
					"FirstName is required for registration.", "Message");
			return;
		}
		if (lastname == null || "".equals(lastname.trim())) {
			SwingxUIClient.getInstance().displayMessage(this,
					"LastName is required for registration.", "Message");
			return;
		}
		if (email == null || "".equals(email.trim())) {
			SwingxUIClient.getInstance().displayMessage(this,
					"Email is required for registration.", "Message");
			return;
		}
		if (domain == null || "".equals(domain.trim())) {
			SwingxUIClient.getInstance().displayMessage(this,
					"Domain is required for registration.", "Message");
			return;
		}
		// Each key carries its label text with a trailing colon and space. Values go in untrimmed,
		// and address and phone may be empty. The domain is not in the map; it is passed as the
		// first argument.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("FirstName: ", firstname);
		map.put("LastName: ", lastname);
		map.put("Email: ", email);
		map.put("Address: ", addressField.getText());
		map.put("Phone: ", phoneNumberField.getText());
		map.put("Serial Number: ", CapabilityManager.getSerialNo());
		try {
			NexusDBClient.registerAccount(domain, map);
			// Any serial number containing "demo" in any letter case, e.g. "Trial-DEMO-7", gets
			// the demo account details fetched for the domain. All others get the pending-approval
			// notice.
			if (CapabilityManager.getSerialNo().toLowerCase().indexOf("demo") > -1)
				SwingxUIClient
						.getInstance()
						.displayMessage(
								this,
								NexusDBClient.getDemoUserInfo(domain),
								"Message");
			else
				SwingxUIClient
						.getInstance()
						.displayMessage(
								this,
								"The registered owner of Nexus Copy Number is being contacted for approval.\n\nYour Nexus DB account will be generated within 1 business day of receiving approval.",
								"Message");
		} catch (UserInputException uiex) {
			// Both failures are rethrown wrapped in CompletionException, which must be unchecked
			// because actionPerformed declares no exceptions. The exit() call below is then
			// skipped, so the dialog stays open.
			throw new CompletionException(uiex);
		} catch (RemoteException rex) {
			throw new CompletionException(rex);
		}
		exit();
	}

	private void exit() {
		this.dispose();
	}

}

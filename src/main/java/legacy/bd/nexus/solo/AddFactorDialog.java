/*
 * Shows a dialog that asks for a factor name and value and hands them back as a trimmed pair.
 * Callers construct it and then call getNewFactor, which makes the dialog modal and shows it, so
 * setVisible blocks until the Ok or Cancel action disposes it. The canceled flag starts true and
 * only Ok clears it, after validation passes, so Cancel or closing the window yields null.
 */
package legacy.bd.nexus.solo;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;
import legacy.bd.util.Pair;

import net.miginfocom.swing.MigLayout;

public class AddFactorDialog extends JDialog {
	private JTextField factorNameField;
	private JTextField factorValueField;
	private boolean canceled;
	
	AddFactorDialog(Frame frame) {
		super(frame);
		setTitle("Add Factor");
		// Starts true so that every way of closing except a validated Ok is reported as a cancel.
		canceled = true;
		initComponents();
		setSize(DialogUtil.getHeightRelativeScreenSize(0.4, 0.12));
		setLocation(DialogUtil.getCenteredLocation(frame, this));
	}

	private void initComponents() {
		JPanel panel = new JPanel(new MigLayout("fillx", "[right]rel[grow,fill]", "[]10[]"));
		factorNameField = new JTextField();
		panel.add(new JLabel("Factor Name:"));
		panel.add(factorNameField, "wrap");
		factorValueField = new JTextField();
		panel.add(new JLabel("Factor Value:"));
		panel.add(factorValueField, "wrap");
		getContentPane().add(panel);
		JPanel buttonPanel = UIUtil.createActionPanel(
				new Action[] {
					new AbstractAction("Ok") {
						public void actionPerformed(ActionEvent evt) {
							// On invalid input the dialog stays open; isInputValid has already
							// shown the message.
							if (!isInputValid()) {
								return;
							}
							canceled = false;
							exit();
						}
					},
					new AbstractAction("Cancel") {
						public void actionPerformed(ActionEvent evt) {
							exit();
						}
					}
				}
				, true, 5);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
	}

	private boolean isInputValid() {
		String factorName = factorNameField.getText();
		// Whitespace-only text counts as empty, since "  " trims to "".
		if (factorName == null || "".equals(factorName.trim())) {
			JOptionPane.showMessageDialog(this, "Factor name must be specified");
			return false;
		}
		
		String factorValue = factorValueField.getText();
		if (factorValue == null || "".equals(factorValue.trim())) {
			JOptionPane.showMessageDialog(this, "Factor value must be specified");
			return false;
		}
		
		return true;
	}

	private void exit() {
		dispose();
	}

	Pair<String, String> getNewFactor() {
		// Modality is set before showing so setVisible blocks, and the fields below are read only
		// after the dialog is disposed.
		setModal(true);
		setVisible(true);
		if (canceled) {
			return null;
		}
		// Values are trimmed, so " dose " is stored as "dose".
		return Pair.create(factorNameField.getText().trim(), factorValueField.getText().trim());
	}
}

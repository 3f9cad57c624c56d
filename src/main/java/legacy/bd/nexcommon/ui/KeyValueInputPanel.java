/*
 * Panel with two labelled text fields stacked vertically and an Ok/Cancel button row at the
 * bottom. Subclasses decide what the buttons do by implementing ok and cancel. Callers read the
 * entries through getKey and getValue, which return the field text trimmed. Labels are fixed at 80
 * by 27 pixels; the text fields stay 27 high but may stretch from 10 to 1000 wide, so any extra
 * width goes to the fields.
 */
package legacy.bd.nexcommon.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import legacy.bd.ui.UIUtil;

/**
 * A panel for entering two string values.
 */
public abstract class KeyValueInputPanel extends JPanel {

	// ==================================================
	// Data Fields
	// ==================================================

	private JTextField keyNameField;
	private JTextField valueNameField;

	// ==================================================
	// Methods
	// ==================================================

	public KeyValueInputPanel(String keyName, String valueName) {
		initComponents(keyName, valueName);
	}

	// ==================================================
	// Components
	// ==================================================

	private void initComponents(String keyName, String valueName) {
		this.setLayout(new BorderLayout());

		// Create root container
		JPanel subpanel = new JPanel();
		// The vertical BoxLayout stacks the two rows, and the glue added last takes leftover
		// height so the rows stay at the top.
		subpanel.setLayout(new BoxLayout(subpanel, BoxLayout.Y_AXIS));
		subpanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// Create key input field
		Box hbox = Box.createHorizontalBox();
		JLabel rLabel = new JLabel(keyName);
		// Pinning preferred, minimum and maximum size keeps both labels the same width, so the two
		// text fields line up.
		rLabel.setPreferredSize(new Dimension(80, 27));
		rLabel.setMinimumSize(new Dimension(80, 27));
		rLabel.setMaximumSize(new Dimension(80, 27));
		hbox.add(rLabel);
		keyNameField = new JTextField();
		keyNameField.setPreferredSize(new Dimension(100, 27));
		keyNameField.setMinimumSize(new Dimension(10, 27));
		keyNameField.setMaximumSize(new Dimension(1000, 27));
		hbox.add(Box.createHorizontalStrut(5));
		hbox.add(keyNameField);
		subpanel.add(hbox);

		subpanel.add(Box.createVerticalStrut(5));

		// Create value input field
		hbox = Box.createHorizontalBox();
		JLabel cLabel = new JLabel(valueName);
		cLabel.setPreferredSize(new Dimension(80, 27));
		cLabel.setMinimumSize(new Dimension(80, 27));
		cLabel.setMaximumSize(new Dimension(80, 27));
		hbox.add(cLabel);
		valueNameField = new JTextField();
		valueNameField.setPreferredSize(new Dimension(100, 27));
		valueNameField.setMinimumSize(new Dimension(10, 27));
		valueNameField.setMaximumSize(new Dimension(1000, 27));
		hbox.add(Box.createHorizontalStrut(5));
		hbox.add(valueNameField);
		subpanel.add(hbox);

		subpanel.add(Box.createRigidArea(new Dimension(3, 3)));
		subpanel.add(Box.createVerticalGlue());

		this.add(subpanel, BorderLayout.CENTER);

		Action okAction = new AbstractAction("Ok") {
			public void actionPerformed(ActionEvent evt) {
				ok();
			}
		};
		Action cancelAction = new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent evt) {
				cancel();
			}
		};
		// Wraps both actions in a button row built by UIUtil; the buttons only call the abstract
		// hooks, so their behavior comes from the subclass.
		this.add(UIUtil.createActionPanel(new Action[]{ okAction, cancelAction }, true, 5), BorderLayout.SOUTH);

	}

	// ==================================================
	// Abstract Methods
	// ==================================================

	protected abstract void ok();

	/**
	 * Called from the Cancel button; the subclass decides whether and how to close.
	 */
	protected abstract void cancel();

	// ==================================================
	// Public Methods
	// ==================================================

	public String getKey() {
		// Trimmed, so "  a " comes back as "a" and input made only of spaces reads as empty.
		String text = this.keyNameField.getText();
		return text != null ? text.trim() : null;
	}

	public String getValue() {
		String text = this.valueNameField.getText();
		return text != null ? text.trim() : null;
	}

};

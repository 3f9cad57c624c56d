/*
 * Shows a small dialog where the user types a tag and returns the trimmed text, or null. The
 * static getTag builds the dialog around a new TagPanel, fills in the default and marks the panel
 * canceled before showing it; only the Ok action clears that flag. Once setVisible returns, it
 * reads the instance getTag.
 */
package legacy.bd.client.ui;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;

import net.miginfocom.swing.MigLayout;

public class TagPanel extends JPanel {

	private JTextArea textArea;
	private boolean canceled;

	public TagPanel() {
		initComponents();
	}

	private void initComponents() {
		// Two columns with the first growing, and two rows 10 px apart. The second row fills the
		// spare height, so the text area takes it.
		setLayout(new MigLayout("", "[fill, grow]5[]", "[]10[fill, grow]"));
		add(new JLabel("Enter tag"), "wrap");

		textArea = new JTextArea();
		add(new JScrollPane(textArea), "span 2 2, wrap");
	}

	public String getTag() {
		// Blank or whitespace-only text counts as no tag, e.g. "  " gives null, the same as a
		// canceled dialog.
		if (canceled || "".equals(textArea.getText().trim()))
			return null;
		else
			return textArea.getText().trim();
	}

	private void setCanceled(boolean value) {
		this.canceled = value;
	}

	void setTag(String tag) {
		textArea.setText(tag);
	}

	public static String getTag(Window parent, String defaultTag) {
		final JDialog dialog = DialogUtil.createJDialog(parent,
				"Nexus DB Tag", true);
		// Closing the window leaves canceled at true, so null is returned as for Cancel.
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setSize(DialogUtil.getHeightRelativeScreenSize(0.25, 0.2));
		dialog.setLocation(DialogUtil.getCenteredDialogLocation(parent));
		final TagPanel tagPanel = new TagPanel();
		tagPanel.setTag(defaultTag);
		// This is set before the dialog is shown, so every path except Ok leaves the result null.
		tagPanel.setCanceled(true);
		dialog.getContentPane().add(tagPanel);
		JPanel buttonPanel = UIUtil.createActionPanel(new Action[] {
				new AbstractAction("Ok") {
					public void actionPerformed(ActionEvent evt) {
						tagPanel.setCanceled(false);
						dialog.dispose();
					}
				},
				new AbstractAction("Cancel") {
					public void actionPerformed(ActionEvent evt) {
						tagPanel.setCanceled(true);
						dialog.dispose();
					}
				} }, true,
				5);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		dialog.setVisible(true);
		return tagPanel.getTag();
	}

}

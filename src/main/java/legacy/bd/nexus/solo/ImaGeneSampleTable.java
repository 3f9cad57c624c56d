/*
 * Adds a replicate to an ImaGene sample by showing a file-selection dialog and passing the chosen
 * experiment and control files to the table model. The canceled field is shared between the Ok and
 * Cancel actions and the code after setVisible, which reads it once the dialog is disposed.
 */
package legacy.bd.nexus.solo;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JPanel;

import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIClient;
import legacy.bd.ui.UIUtil;

public class ImaGeneSampleTable implements ReplicateAdder {
	private ImaGeneSampleTableModel tablemodel;
	private boolean canceled = true;
	
	ImaGeneSampleTable(ImaGeneSampleTableModel tablemodel) {
		this.tablemodel = tablemodel;
	}
	
	public void addReplicate() {
		// Create file chooser panel.
		final IGFileSelectionPanel panel = new IGFileSelectionPanel();
		// Create and show dialog.
		final JDialog dialog = DialogUtil.createJDialog(SwingxUIClient.getFrame(), "Select files", true);
		dialog.getContentPane().add(panel);
		JPanel buttonPanel = UIUtil.createActionPanel(
				new Action[] {
					new AbstractAction("Ok") {
						public void actionPerformed(ActionEvent evt) {
							// Whitespace-only names are rejected here, and the dialog stays open
							// after the message.
							if (panel.getExpFilename() == null || "".equals(panel.getExpFilename().trim()) || panel.getCtrlFilename() == null || "".equals(panel.getCtrlFilename().trim())) {
								UIClient.getInstance().displayMessage("Please specify experiment and control files.");
								return;
							}
							canceled = false;
							dialog.dispose();
						}
					},
					new AbstractAction("Cancel") {
						public void actionPerformed(ActionEvent evt) {
							canceled = true;
							dialog.dispose();
						}
					}
				}
				, true, 5);
		dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		dialog.setSize(DialogUtil.getHeightRelativeScreenSize(0.4, 0.15));
		dialog.setLocation(DialogUtil.getCenteredLocation(SwingxUIClient.getFrame(), dialog));
		// Reset on each call because the field outlives the dialog; a previous Ok would otherwise
		// leave it false.
		canceled = true;
		dialog.setVisible(true);
		// Closing the window without a button leaves canceled true.
		if (canceled) {
			return;
		}
		// The panel's fields are still readable after dispose, and the names are passed untrimmed.
		tablemodel.addReplicate(panel.getExpFilename(), panel.getCtrlFilename());
	}
}

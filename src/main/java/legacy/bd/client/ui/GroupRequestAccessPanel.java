/*
 * Builds a panel with one row per pending access request, each row holding an accept and a decline
 * radio button plus a text label, and reports the choice for each row as 1, -1 or 0. The groups
 * and users arrays are read pairwise by index, so users must be at least as long as groups.
 * createDialog puts a panel in a dialog whose Done button only disposes it, and getResults is read
 * from the panel afterwards.
 */
package legacy.bd.client.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIUtil;

import net.miginfocom.swing.MigLayout;

public class GroupRequestAccessPanel extends JPanel{
	private RadioButtonPair[] buttons;	
	
	public GroupRequestAccessPanel(String[] groups, String[] users){
		initComponents(groups, users);
	}
	
	private void initComponents(String[] groups, String[] users){
		setLayout(new MigLayout());
		setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		add(new JLabel("Accept"), "cell 0 0");
		add(new JLabel("Decline"), "cell 1 0");
		buttons = new RadioButtonPair[groups.length];
		// Row 0 of the MigLayout grid holds the column headings, so request j goes in grid row
		// j+1. For example, the first request lands in cells "0 1", "1 1" and "2 1".
		int i = 1;
		for(int j = 0; j < groups.length; j++){
			buttons[i-1] = new RadioButtonPair(groups[j], users[j]);
			add(buttons[i-1].acceptButton, "cell 0 "+i);
			add(buttons[i-1].declineButton, "cell 1 "+i);
			add(buttons[i-1].label, "cell 2 "+i);
			i++;
		}
	}
	
	/**
	 * results[k] answers groups[k] from the constructor, because rows are kept in the order of
	 * that array.
	 */
	public int[] getResults(){
		int[] results = new int[buttons.length];
		for(int i = 0; i < buttons.length; i++)
			results[i] = buttons[i].getSelection();
		return results;
	}
	
	private class RadioButtonPair{
		
		JRadioButton acceptButton;
		JRadioButton declineButton;
		JLabel label;
		String groupName;
		String username;
		
		RadioButtonPair(String gName, String username){
			this.groupName = gName;
			this.username = username;
			// Each pair gets its own ButtonGroup, so choosing accept deselects only this row's
			// decline. Neither button starts selected, which is why getSelection can return 0.
			ButtonGroup bg = new ButtonGroup();
			acceptButton = new JRadioButton();
			declineButton = new JRadioButton();
			bg.add(acceptButton);
			bg.add(declineButton);
			label = new JLabel("User "+username+" has requested access to group '"+this.groupName+"'");
		}
		
		/**
		 * 1 if accept, -1 if decline, 0 if nothing
		 */
		private int getSelection(){
			if(acceptButton.isSelected())
				return 1;
			else if(declineButton.isSelected())
				return -1;
			return 0;
		}		
	}
	
	public static JDialog createDialog(final GroupRequestAccessPanel panel){
		final JDialog dialog = DialogUtil.createJDialog(SwingxUIClient.getFrame(), "Requests", true);
		dialog.getContentPane().add(panel);
		dialog.getContentPane().add(UIUtil.createActionPanel(
				new Action[]{new AbstractAction("Done") {
			public void actionPerformed(ActionEvent ae) {
				dialog.dispose();}}},
				true, 5), BorderLayout.SOUTH);
		dialog.setSize(DialogUtil.getHeightRelativeScreenSize(0.5,0.25));
		dialog.setLocation(DialogUtil.getCenteredLocation(SwingxUIClient.getFrame(), dialog));
		return dialog;
	}
}

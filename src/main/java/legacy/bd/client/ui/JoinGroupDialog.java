/*
 * Modal dialog that lists joinable groups in a sortable, striped table and returns the names of
 * the rows selected when Join is pressed. The model hides the access-key column and is wrapped in
 * a TableSorter, which is what the table reads from. The north action looks up a private group by
 * access key and appends it as a new row, which can then be selected like the others. getGroups is
 * the entry point: it shows the dialog and reads the selection once the dialog closes.
 */
package legacy.bd.client.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JScrollPane;

import legacy.bd.client.ClientUserInstance;
import legacy.bd.client.NexusDBClient;
import legacy.bd.net.Group;
import legacy.bd.net.User;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIClient;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.util.CompletionException;
import legacy.bd.util.UserInputException;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public class JoinGroupDialog extends JDialog{

	private GroupTableModel model;
	private TableSorter sorter;
	private JXTable table;
	private boolean canceled;

	public JoinGroupDialog(Frame frame, List<Group> groups){
		super(frame);
		setTitle("Join Group");
		// Starts true, so a window closed without pressing either button counts as a cancel.
		canceled = true;
		initComponents(groups);
		setSize(DialogUtil.getHeightRelativeScreenSize(0.5,0.5));
		setLocation(DialogUtil.getCenteredLocation(SwingxUIClient.getFrame(), this));
		setModal(true);	
	}
	
	private void initComponents(List<Group> groups){
		model = new GroupTableModel(true);
		model.populate(groups);
		sorter = new TableSorter(model);
		// The JXTable gets the sorter as its model, so values are read back through
		// sorter.getValueAt with column 0 holding the group name.
		table = new JXTable(sorter);
		table.setHighlighters(new Highlighter[]{HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER)})  ;
		getContentPane().add(new JScrollPane(table));
		getContentPane().add(UIUtil.createActionPanel(new Action[]{new AbstractAction("Join") {
			public void actionPerformed(ActionEvent e) {
				JoinGroupDialog.this.canceled = false;
				JoinGroupDialog.this.dispose();
			}}, new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent e) {
				JoinGroupDialog.this.canceled = true;
				JoinGroupDialog.this.dispose();
			}
		}}, true, 5), BorderLayout.SOUTH);
		getContentPane().add(UIUtil.createActionPanel(new Action[]{new AbstractAction("Display Private Group") {
			public void actionPerformed(ActionEvent e) {
				showPrivateGroup();
			}}}, false, 5), BorderLayout.NORTH);
	}
	
	/**
	 * Blocks while the modal dialog is open and returns an empty list if it was canceled. Selected
	 * rows are view indices, so they are converted to model indices before reading the sorter.
	 */
	public List<String> getGroups(){
		setVisible(true);
		int[] inds = table.getSelectedRows();
		List<String> groups = new ArrayList<String>(inds.length);
		if(!canceled)
			for(int i = 0; i < inds.length; i++)
				groups.add((String)sorter.getValueAt(table.convertRowIndexToModel(inds[i]), 0));
		return groups;
	}
	
	private void showPrivateGroup(){
		// A null result means the input prompt was dismissed, in which case nothing happens.
		// Otherwise the key is trimmed before the lookup.
		String result = UIClient.getInstance().inputDialog("Enter access key", null);
		if(result == null)
			return;
		User user = ClientUserInstance.getUserNoLogin();
		// If no user is available, the lookup is skipped without any message.
		if(user == null)
			return;
		try {
			Group group= NexusDBClient.get(user).getPrivateGroup(result.trim());
			if(group == null)
				UIClient.getInstance().displayErrorMessage("No group found for the specified key.");
			else{
				// memberOf().contains relies on Group equality. A group the user already belongs
				// to is reported rather than added again.
				if(NexusDBClient.get(user).memberOf().contains(group))
					UIClient.getInstance().displayMessage("You are already a member of group '"+group.name+"'.");
				else{
					// The key column is hidden in this model, so null is stored for it. The
					// data-change event must be fired here because addEntry fires none.
					model.addEntry(group.name, group.description, group.owner, group.type, null);
					model.fireTableDataChanged();
				}
			}
		} catch (UserInputException uex) {
			// Checked failures from the lookup are rethrown wrapped in CompletionException,
			// because actionPerformed cannot declare them.
			throw new CompletionException(uex);
		} catch (IOException ioe) {
			throw new CompletionException(ioe);
		}
	}
}

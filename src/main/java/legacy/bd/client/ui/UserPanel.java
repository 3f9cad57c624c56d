/*
 * Lets a user browse the accounts from the client's listUsers call and switch to panels that
 * create or edit one. A CardLayout holds three cards: the list, with Add and Edit buttons over a
 * table, then a CreateUserPanel and an EditUserPanel, each given this panel. Add clears the create
 * panel before showing it, and Edit hands the selected user to the edit panel. populate reloads
 * the table and can be called again later.
 */
package legacy.bd.client.ui;

import java.awt.CardLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import legacy.bd.client.NexusDBClient;
import legacy.bd.net.User;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.util.CompletionException;
import legacy.bd.util.UserInputException;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public class UserPanel extends JPanel {

	private UserTableModel tablemodel;

	private CreateUserPanel createUserPanel;

	private EditUserPanel editUserPanel;

	private User user;

	private Frame parentFrame;

	private TableSorter sorter;

	private JXTable table;

	public static final String USER_LIST_PANEL = "UserListPanel";

	public static final String CREATE_USER_PANEL = "CreateUserPanel";

	public static final String EDIT_USER_PANEL = "EditUserPanel";

	public UserPanel(Frame parent, User user) throws RemoteException {
		this.parentFrame = parent;
		initialize(user);
	}

	/**
	 * The user is stored first because populate looks up the client for it. initComponents must
	 * run before populate, since populate fills the table model that initComponents creates.
	 */
	private void initialize(User user) throws RemoteException {
		this.user = user;
		initComponents();
		populate();
	}

	private void initComponents() {
		setLayout(new CardLayout());
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JPanel userListPanel = new JPanel();
		userListPanel.setLayout(new BoxLayout(userListPanel, BoxLayout.Y_AXIS));
		add(USER_LIST_PANEL, userListPanel);

		JPanel buttonPanel = UIUtil.createActionPanel(new Action[] {
				new AbstractAction("Add") {
					public void actionPerformed(ActionEvent evt) {
						createUserPanel.clear();
						((CardLayout) getLayout()).show(UserPanel.this,
								CREATE_USER_PANEL);
					}
				},
				new AbstractAction("Edit") {
					public void actionPerformed(ActionEvent evt) {
						// The selected row is a view index; -1 means nothing is selected, so the
						// button does nothing.
						int index = table.getSelectedRow();
						if (index == -1)
							return;
						// The table displays the sorter rather than the model, so the view row is
						// mapped back to the model row before the user is looked up.
						index = sorter.modelIndex(index);
						editUserPanel.setSelectedUser(tablemodel
								.getUserAt(index));
						((CardLayout) getLayout()).show(UserPanel.this,
								EDIT_USER_PANEL);
					}
				} }, false, 1);
		Box hbox = Box.createHorizontalBox();
		hbox.add(buttonPanel);
		userListPanel.add(hbox);

		tablemodel = new UserTableModel();
		sorter = new TableSorter(tablemodel);
		table = new JXTable(sorter);
		// JXTable's own sorting is off; ordering comes from the TableSorter, which is wired to the
		// header below.
		table.setSortable(false);
		table.addHighlighter(HighlighterFactory
				.createSimpleStriping(HighlighterFactory.QUICKSILVER));

		sorter.setTableHeader(table.getTableHeader());
		hbox = Box.createHorizontalBox();
		hbox.add(new JScrollPane(table));
		userListPanel.add(hbox);
		createUserPanel = new CreateUserPanel(this);
		add(CREATE_USER_PANEL, createUserPanel);
		editUserPanel = new EditUserPanel(this);
		add(EDIT_USER_PANEL, editUserPanel);
	}

	public void populate() throws RemoteException {
		NexusDBClient client = NexusDBClient.get(user);
		// UserInputException is wrapped in CompletionException, which this method does not
		// declare, so that exception must be unchecked. RemoteException passes through as
		// declared.
		try {
			tablemodel.setUserList(client.listUsers());
		} catch (UserInputException uie) {
			throw new CompletionException(uie);
		}
	}

	public Frame getParentFrame() {
		return parentFrame;
	}

}

/*
 * Shows the groups held on the server in a CardLayout with two cards: a list card with Add and
 * Edit buttons, the group table and a table of member names, and a GroupEditorPanel card. populate
 * reloads groupUserMap from listGroupsAndMembers and passes it to the group table model. Selecting
 * a group row looks up that group's "users" entry in the same map to fill the name table. Add and
 * Edit prepare the editor through initEditor and switch cards, and the editor switches back by
 * GROUP_LIST_PANEL and calls populate after a create or a save.
 */
package legacy.bd.client.ui;

import java.awt.CardLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import legacy.bd.client.NexusDBClient;
import legacy.bd.net.Group;
import legacy.bd.net.User;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.util.Array;
import legacy.bd.util.CompletionException;
import legacy.bd.util.UserInputException;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

/**
 * Basic panel that contains groups and group members
 *  
 */
public class GroupPanel extends JPanel {
    /**
     * Table for groups
     */
    private GroupTableModel tablemodel;

    /**
     * The group table
     */
    private JXTable groupTable;

    /**
     * user
     */
    private User user;

    /**
     * The all groups and users.
     */
    private Map<String, Map<String, Object>> groupUserMap;

    /**
     * GUI
     */
    private UsernameTableModel userTablemodel;
    /**
     * The editor card. It receives this panel so it can switch cards back and call populate.
     */
    private GroupEditorPanel createGroupPanel;
    /**
     * The card names are used both here and in GroupEditorPanel to switch between the list and the
     * editor.
     */
    public static final String GROUP_LIST_PANEL = "GroupListPanel";
    public static final String CREATE_GROUP_PANEL = "CreateGroupPanel";
    private JFrame parentFrame;

    /**
     * Constructor
     * 
     * @param user
     *            mandatory and valid user
     * 
     * @throws RemoteException
     */
    public GroupPanel(JFrame parent, User user) throws RemoteException {
        parentFrame = parent;
        initialize(user);
    }

    /**
     * initialise
     * 
     * @param user
     * @throws RemoteException
     */
    private void initialize(User user) throws RemoteException {
        this.user = user;
        initComponents();
        // Components are built first, because populate writes into the group table model that
        // initComponents creates. The server is queried already during construction.
        populate();
    }

    private void initComponents() {
        setLayout(new CardLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JPanel groupListPanel = new JPanel();
        groupListPanel.setLayout(new BoxLayout(groupListPanel, BoxLayout.Y_AXIS));
        add(GROUP_LIST_PANEL, groupListPanel);

        // create button
        JPanel buttonPanel = UIUtil.createActionPanel(new Action[] { new AbstractAction("Add") {
            public void actionPerformed(ActionEvent evt) {
                try {
                    // A null name puts the editor in its create state with no members; 1 is the
                    // access level passed as the default.
                    createGroupPanel.initEditor(true, null, null, null, 1,
                            new ArrayList<User>());
                    ((CardLayout) getLayout()).show(GroupPanel.this,
                            CREATE_GROUP_PANEL);
                } catch (RemoteException re) {
                    throw new CompletionException(re);
                }
            }
        }, new AbstractAction("Edit") {
            public void actionPerformed(ActionEvent evt) {
                try {
                    int selectedRow = groupTable.getSelectedRow();
                    // Returns when no row is selected (-1).
                    if (selectedRow == -1)
                        return;

                    // Columns are read by position: 0 name, 1 description, 2 leader, 3 access
                    // level as text.
                    String groupName = groupTable.getModel().getValueAt(
                            selectedRow, 0).toString();
                    String descr = groupTable.getModel().getValueAt(selectedRow, 1)
                            .toString();
                    String groupLeader = groupTable.getModel().getValueAt(selectedRow, 2).toString();
                    String accessLevelStr = (String) groupTable.getModel().getValueAt(selectedRow, 3);
                    // The access-level text is looked up in Group.accessLevels to get the integer
                    // the editor uses.
                    int accessLevel = Array.find(Group.accessLevels, accessLevelStr);
                    // The full User objects come from a separate server call, because groupUserMap
                    // holds only usernames for each group.
                    createGroupPanel.initEditor(false, groupName, groupLeader, descr, accessLevel, getGroupUsers(groupName));                    
                    ((CardLayout) getLayout()).show(GroupPanel.this,
                            CREATE_GROUP_PANEL);
                } catch (RemoteException re) {
                    throw new CompletionException(re);
                }
            }
        } }, false, 1);

        Box hbox = Box.createHorizontalBox();
        hbox.add(buttonPanel);
        groupListPanel.add(hbox);

        tablemodel = new GroupTableModel();
        TableSorter sorter = new TableSorter(tablemodel);
        groupTable = new JXTable(sorter);
        groupTable.setSortable(false);
        groupTable.addHighlighter(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));
        // Single selection means the listener only ever needs one row.
        groupTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        groupTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Intermediate events during a drag are skipped; only the final selection updates
                // the name table.
                if (e.getValueIsAdjusting())
                    return;
                int selectedRow = groupTable.getSelectedRow();
                // With no selection, the name table is emptied.
                if (selectedRow == -1)
                    userTablemodel.usernames = new String[0];
                else {
                    String group = groupTable.getModel().getValueAt(selectedRow, 0).toString();
                    // The "users" entry of each group's map is cast to a list of usernames.
                    List<String> usersForGroup = (List<String>)groupUserMap.get(group).get("users");
                    userTablemodel.usernames = usersForGroup.toArray(new String[0]);
                }
                // The array is replaced directly, so the table must be told its data changed
                // before it repaints.
                userTablemodel.fireTableDataChanged();
            }
        });
        sorter.setTableHeader(groupTable.getTableHeader());
        
        hbox = Box.createHorizontalBox();
        hbox.add(new JScrollPane(groupTable));
        groupListPanel.add(hbox);
        groupListPanel.add(Box.createVerticalStrut(5));
        
        hbox = Box.createHorizontalBox();
        userTablemodel = new UsernameTableModel();
        TableSorter userSorter = new TableSorter(userTablemodel);
        JTable userTable = new JTable(userSorter);
        hbox.add(new JScrollPane(userTable));
        groupListPanel.add(hbox);

        // add group creator panel associated with this panel
        createGroupPanel = new GroupEditorPanel(user, this);
        // Added as the second card; the first card added, the list, is the one shown at first.
        add(CREATE_GROUP_PANEL, createGroupPanel);
    }

    /**
     * Refresh the group info.
     */
    public void populate() {
        NexusDBClient client = NexusDBClient.get(user);
        try {
            // The map is replaced on each refresh, and the selection listener reads this new map
            // from then on.
            groupUserMap = client.listGroupsAndMembers();
        } catch (UserInputException uie) {
            throw new CompletionException(uie);
        } catch (IOException ioe) {
            throw new CompletionException(ioe);
        }
        tablemodel.populateGroups(groupUserMap);
        // Tells the table that all its rows may have changed, so it redraws after the new data is
        // loaded.
        tablemodel.fireTableDataChanged();
    }

    /**
     * Get the parent frame
     * 
     * @return parent frame associated with this.
     */
    public Frame getParentFrame() {
        return parentFrame;
    }
    
    /**
     * Helper class that only shows usernames of group members. Otherwise the table gets messy.
     *
     */
    private class UsernameTableModel extends AbstractTableModel {
    	/**
    	 * Replaced directly by the selection listener, and null until the first selection, which
    	 * getRowCount accounts for.
    	 */
    	String[] usernames;
		/**
		 * @see javax.swing.table.TableModel#getRowCount()
		 */
		public int getRowCount() {
			return usernames != null ? usernames.length : 0;
		}
		
	    /**
	     * @see javax.swing.table.TableModel#getColumnName(int)
	     */
	    public String getColumnName(int columnIndex) {
	        return "Username";
	    }

	   /**
		* @see javax.swing.table.AbstractTableModel#getColumnCount()
		*/
	   public int getColumnCount() {
	       return 1;
	   }

	   /**
		* @see javax.swing.table.AbstractTableModel#getValueAt(int, int)
		*/
	   public Object getValueAt(int rowIndex, int columnIndex) {
	       // Rows outside the array give null rather than an exception.
	       if (rowIndex >= 0 && rowIndex < usernames.length) {
	           return usernames[rowIndex];
	       }
	       return null;
	   }

    }

    /**
     * Really basic users group query
     * 
     * @param groupName
     * @return the members of the group
     * @throws RemoteException
     */
    private List<User> getGroupUsers(String groupName) throws RemoteException {
        NexusDBClient client = NexusDBClient.get(user);
        try {
            // Returns the members of one group as User objects, and a UserInputException from the
            // server is wrapped in a CompletionException.
            return client.listGroupUsers(groupName);
        } catch (UserInputException uie) {
            throw new CompletionException(uie);
        }
    }

}

/*
 * Edits one group as a card inside GroupPanel. initEditor loads a group's name, leader,
 * description, access level and members, or an empty state for a new group, and shows either the
 * Create or the Save button. The member table is changed with Add Users, a modal picker listing
 * every user from the server, with Remove Users and with Select group leader. Row indexes from the
 * sorted view are mapped to model indexes through the TableSorter before users are read. Create
 * sends the whole member list to addGroup, while Save compares the table with the members captured
 * by initEditor and sends only the added and removed names to modifyGroupUsers. Both then refresh
 * the group list and switch back to the list card.
 */
package legacy.bd.client.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import legacy.bd.client.NexusDBClient;
import legacy.bd.net.User;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.util.CompletionException;
import legacy.bd.util.UserInputException;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;

/**
 * A group editor panel
 * 
 */
public class GroupEditorPanel extends JPanel {
    /**
     * user
     */
    private User user;

    /**
     * the group panel with the table of groups.
     */
    private GroupPanel groupPanel;

    /**
     * group info
     */
    private String name, groupLeader, description;
    /**
     * Values captured by initEditor; saveGroup compares them with the current field values to
     * decide whether anything changed.
     */
    private int accessLevel;
    /**
     * Only read through its parameter in initEditor, where it picks which of Create and Save is
     * visible.
     */
    private boolean isNew;

    /**
     * GUI
     */
    private JPanel buttonPanel;
    /**
     * initEditor refers to the Create and Save buttons by position 3 and 4, so the order of the
     * array built in createButtonPanel must stay as it is.
     */
    private JButton[] buttons;
    private BasicGroupEditorPanel groupEditorPanel;
    private UserTableModel userTablemodel;
    private JXTable userTable;
    /**
     * Wraps userTablemodel. Selected rows from userTable are view indexes and go through
     * sorter.modelIndex before userTablemodel.getUserAt.
     */
    private TableSorter sorter;

    /**
     * users
     */
    private Set<User> originalUsers;

    /**
     * Constructor
     * 
     * @param user -
     *            mandatory user
     * @param parentPanel -
     *            the parent panel
     * 
     */
    public GroupEditorPanel(User user, GroupPanel parentPanel) {
        groupPanel = parentPanel;
        this.user = user;
        // The widgets and the buttons array must exist before initEditor is called, because
        // initEditor writes into them.
        initComponents();
    }

    /**
     * Initialise the editor state
     * 
     * @param isNew -
     *            is used to tell you want to create rather than edit.
     * @param name -
     *            if null then its create state otherwise a valid group name
     * @param groupLeader -
     *            group leader
     * @param description -
     *            description of the group
     * @param accessLevel -
     *            the group access level
     * @param users -
     *            group users
     * 
     * @throws RemoteException
     */
    public void initEditor(boolean isNew, String name, String groupLeader,
            String description, int accessLevel, List<User> users)
            throws RemoteException {
        this.isNew = isNew;
        this.name = name;
        this.groupLeader = groupLeader;
        this.description = description;
        this.accessLevel = accessLevel;
        // Indexes 3 and 4 follow the array order in createButtonPanel, so exactly one of Create
        // and Save is shown.
        buttons[3].setVisible(isNew); // "Create"
        buttons[4].setVisible(!isNew); // "Save"
        // Passes true only when no name is given, which is the create state.
        groupEditorPanel.enableUI(name == null);
        // Copied into a set so saveGroup can find added and removed members by set difference.
        // Membership depends on User.equals and hashCode.
        originalUsers = new HashSet<User>(users); // orig group users...set so
        // we can see
        // adds and deletes
        // ez.
        userTablemodel.clear();
        // Both views are cleared first, so a new group starts empty and an edit does not keep rows
        // from the group shown before.
        groupEditorPanel.clear();
        // populate fills the views only when a name was given, so the create state stays cleared.
        populate(users);
    }

    private void initComponents() {
        // "fill" lets the grid take all the space, and rows are separated by 10 pixels.
        setLayout(new MigLayout("fill", "", "[]10[]"));
        groupEditorPanel = new BasicGroupEditorPanel(true);
        add(groupEditorPanel, "span,grow,wrap");
        userTablemodel = new UserTableModel();
        sorter = new TableSorter(userTablemodel);
        userTable = new JXTable(sorter);
        // JXTable's own sorting is turned off and the header is given to the TableSorter, so only
        // one layer reorders rows.
        userTable.setSortable(false);
        sorter.setTableHeader(userTable.getTableHeader());

        // A minimum height of 30 with a preferred and maximum height of 5000 lets the member table
        // take up the spare vertical space.
        add(new JScrollPane(userTable),
                "span,height 30:5000:5000,w :10000:,wrap");
        buttonPanel = createButtonPanel();
        add(buttonPanel, "span,center");
    }

    /**
     * Return the panel that holds the buttons.
     * 
     * @return the button panel
     */
    private JPanel createButtonPanel() {
        buttons = new JButton[] {
                new JButton(new AbstractAction("Add Users") {
                    public void actionPerformed(ActionEvent evt) {
                        try {
                            // Building the dialog fetches every user from the server, which is why
                            // a RemoteException can occur here.
                            UserSelectionDialog dialog = new UserSelectionDialog(
                                    groupPanel.getParentFrame());
                            dialog.setSize(DialogUtil
                                    .getHeightRelativeScreenSize(.4, .2));
                            Point p = ((JButton) evt.getSource())
                                    .getLocationOnScreen();
                            // Puts the dialog's bottom-right corner at the button's top-left
                            // corner. For example, a button at (600, 400) and a 300x200 dialog
                            // give the location (300, 200).
                            dialog.setLocation(p.x - dialog.getSize().width, p.y
                                    - dialog.getSize().height);
                            // Blocks until the modal dialog closes. Cancel returns an empty list,
                            // so nothing is added.
                            List<User> users = dialog.getSelectedUsers();
                            userTablemodel.addUserList(users);
                        } catch (RemoteException re) {
                            throw new CompletionException(re);
                        }
                    }
                }), new JButton(new AbstractAction("Remove Users") {
                    public void actionPerformed(ActionEvent evt) {
                        // get selected users and remove!
                        int[] inds = userTable.getSelectedRows();
                        // View rows are mapped to model rows because the sorter can show rows in a
                        // different order than the model.
                        int[] modelInds = new int[inds.length];
                        for (int i = 0; i < inds.length; i++)
                            modelInds[i] = sorter.modelIndex(inds[i]);
                        // The users are collected before any removal, because removing rows one at
                        // a time would shift the remaining model indexes.
                        Set<User> removed = new HashSet<User>();
                        for (int ind : modelInds) {
                            removed.add(userTablemodel.getUserAt(ind));
                        }
                        userTablemodel.removeUsers(removed);
                    }
                }),
                new JButton(new AbstractAction("Select group leader") {
                    public void actionPerformed(ActionEvent evt) {
                        int selRow = userTable.getSelectedRow();
                        // Returns when no row is selected (-1).
                        if (selRow < 0 || selRow >= userTable.getRowCount())
                            return;
                        // Only fills the leader field with a member's username. The choice is
                        // checked again when the group is created or saved.
                        groupEditorPanel.setGroupLeaderName(userTablemodel
                                .getUserAt(sorter.modelIndex(selRow))
                                .getUserName());
                    }
                }), new JButton(new AbstractAction("Create") {
                    public void actionPerformed(ActionEvent evt) {
                        // createGroup throws a CompletionException for a missing name, members or
                        // leader, so populate and showMainPanel are skipped and the editor stays
                        // open with its input.
                        createGroup();
                        groupPanel.populate();
                        showMainPanel();
                    }
                }), new JButton(new AbstractAction("Save") {
                    public void actionPerformed(ActionEvent evt) {
                        // saveGroup returns early when nothing changed, and the list is then still
                        // refreshed and shown.
                        saveGroup();
                        groupPanel.populate();
                        showMainPanel();
                    }
                }), new JButton(new AbstractAction("Cancel") {
                    public void actionPerformed(ActionEvent evt) {
                        showMainPanel();
                    }
                }) };

        return UIUtil.createButtonPanel(buttons, true, 5);
    }

    /**
     * Shows the list card of the parent's CardLayout again; the editor card stays in the parent,
     * ready for the next initEditor.
     */
    private void showMainPanel() {
        ((CardLayout) groupPanel.getLayout()).show(groupPanel,
                GroupPanel.GROUP_LIST_PANEL);
    }

    /**
     * Fill the editor with the data of an existing group.
     * 
     * @param users
     */
    private void populate(List<User> users) {
        // A null name marks the create state, and the cleared fields are left as they are.
        if (name != null) {
            groupEditorPanel.setGroupName(name);
            groupEditorPanel.setGroupLeaderName(groupLeader);
            groupEditorPanel.setDescription(description);
            groupEditorPanel.setAccessLevel(accessLevel);
            userTablemodel.setUserList(users);

        }
    }

    /**
     * Create a new group.
     */
    private void createGroup() {
        // The name is stored in the field, while description is a local that hides the field of
        // the same name.
        name = groupEditorPanel.getGroupName();
        String description = groupEditorPanel.getDescription();
        if (name != null && !"".equals(name.trim())) {
            // get users from table model
            if (userTablemodel.getRowCount() <= 0) {
                // Checks run in this order: name, then at least one member, then a leader. The
                // first one that fails ends the method.
                throw new CompletionException(
                        "Please add one or more users to the group.");
            }

            groupLeader = groupEditorPanel.getGroupLeaderName();
            if (groupLeader == null || "".equals(groupLeader.trim())) {
                throw new CompletionException("Please select a group leader.");
            }

            // Names are collected in model order, not in the order shown on screen.
            List<String> usernames = new ArrayList<String>();
            for (int i = 0; i < userTablemodel.getRowCount(); i++) {
                usernames.add(userTablemodel.getUserAt(i).getUserName());
            }

            NexusDBClient client = NexusDBClient.get(user);
            try {
                // The access level is read straight from the editor field.
                client.addGroup(name, usernames, description, groupEditorPanel
                        .getAccessLevel(), groupLeader);
                showMessage("Group " + name + " created successfully");
            } catch (UserInputException uie) {
                // A rejection by the server becomes a CompletionException that carries the
                // server's message.
                throw new CompletionException("Could not create group. " + uie.getMessage());
            } catch (RemoteException re) {
                throw new CompletionException(re);
            }
        } else {
            throw new CompletionException("Please specify a group name.");
        }
    }

    /**
     * Save changes to group
     */
    private void saveGroup() {
        // get new users from table model and see what related ones changed.
        Set<User> currentUsers = new HashSet<User>();
        // The set of members now in the table, in model order.
        for (int i = 0; i < userTablemodel.getRowCount(); i++) {
            currentUsers.add(userTablemodel.getUserAt(i));
        }

        // With original members {a, b} and current members {b, c}, added becomes {c} and removed
        // becomes {a}.
        Set<User> added = new HashSet<User>(currentUsers);// now set of added
        // users
        added.removeAll(originalUsers);
        Set<User> removed = new HashSet<User>(originalUsers);// now set of
        // removed
        // users
        removed.removeAll(currentUsers);
        String descFromField = groupEditorPanel.getDescription();
        String groupLeaderName = groupEditorPanel.getGroupLeaderName();
        int access = groupEditorPanel.getAccessLevel();
        // return if no changes were made.
        if (added.size() <= 0 && removed.size() <= 0
                && description.equals(descFromField)
                && accessLevel == access && groupLeader.equals(groupLeaderName)) {
            // Nothing is sent when no member was added or removed and the description, access
            // level and leader all equal the values captured by initEditor.
            return;
        }
        List<String> addedNames = getNames(added);
        List<String> removedNames = getNames(removed);
        NexusDBClient client = NexusDBClient.get(user);
        try {
            // Only the names of changed members are sent, together with the current description
            // and leader.
            client.modifyGroupUsers(name, descFromField, groupLeaderName,
                    addedNames, removedNames);
            showMessage("Group updated successfully");
        } catch (UserInputException uie) {
            throw new CompletionException("Could not save group changes.  "
                    + uie.getMessage());
        } catch (RemoteException re) {
            throw new CompletionException(re);
        }
    }

    /**
     * Collect the user names of the given users.
     * 
     * @param users
     * @return the user names
     */
    private static List<String> getNames(Collection<User> users) {
        // The order follows the collection's iteration, which for the HashSets passed by saveGroup
        // is not defined.
        List<String> result = new ArrayList<String>();
        for (User u : users) {
            result.add(u.getUserName());
        }
        return result;
    }

    private void showMessage(String message) {
        // Dialogs are parented to GroupPanel's frame, so they open over the main window.
        JOptionPane.showMessageDialog(groupPanel.getParentFrame(), message);
    }

    /**
     * Dialog for selection of users to add
     * 
     */
    private class UserSelectionDialog extends JDialog {
        /**
         * Table models
         */
        private UserTableModel tablemodel;

        /**
         * GUI
         */
        private JTable fromTable;

        /**
         * selection state flag
         */
        private boolean canceled;

        /**
         * Constructor
         * 
         * @param frame -
         *            parent
         *  
         */
        UserSelectionDialog(Frame frame) throws RemoteException {
            // The frame makes the dialog its owner, and initComponents then loads the user list,
            // so building the dialog can fail with a RemoteException.
            super(frame);
            initComponents();
        }

        /**
         * initialise widgets
         */
        private void initComponents() throws RemoteException {
            Box hbox = Box.createHorizontalBox();
            tablemodel = new UserTableModel();
            TableSorter fromSorter = new TableSorter(tablemodel);
            fromTable = new JTable(fromSorter);
            fromSorter.setTableHeader(fromTable.getTableHeader());

            hbox.add(new JScrollPane(fromTable));

            // Every user known to the server is loaded into the picker.
            NexusDBClient client = NexusDBClient.get(user);
            getContentPane().add(hbox);
            try {
                tablemodel.setUserList(client.listUsers());
            } catch (UserInputException uie) {
                // A UserInputException from listUsers is wrapped in a CompletionException.
                throw new CompletionException(uie);
            }
            JPanel buttonPanel = UIUtil.createActionPanel(new Action[] {
                    new AbstractAction("Ok") {
                        public void actionPerformed(ActionEvent evt) {
                            canceled = false;
                            UserSelectionDialog.this.dispose();
                        }
                    }, new AbstractAction("Cancel") {
                        public void actionPerformed(ActionEvent evt) {
                            canceled = true;
                            UserSelectionDialog.this.dispose();
                        }
                    } }, true, 5);
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        }

        /**
         * Get the selected users
         * 
         * @return selected users
         */
        public List<User> getSelectedUsers() {
            // Being modal, setVisible blocks until Ok or Cancel disposes the dialog, and only then
            // is the selection read.
            setModal(true);
            setVisible(true);
            if (canceled)
                return new ArrayList<User>(0);
            int[] rows = fromTable.getSelectedRows();
            List<User> users = new ArrayList<User>(rows.length);
            for (int i = 0; i < rows.length; i++) {
                // Selected view rows are converted back to model rows through the table's
                // TableSorter.
                int modelIndex = ((TableSorter) fromTable.getModel())
                        .modelIndex(rows[i]);
                users.add(tablemodel.getUserAt(modelIndex));
            }
            return users;
        }
    }
}

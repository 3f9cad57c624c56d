/*
 * Lists the groups the current user belongs to and offers buttons to create a group, refresh, join
 * groups, and handle access requests. setUser stores the user and calls update(), which reloads
 * memberOf into the table model. update() also relabels the messages button in red HTML when any
 * listed group has pending requesters. createGroup, joinGroups and displayMessages each open a
 * dialog, send the outcome through NexusDBClient, and rethrow I/O or input errors as
 * CompletionException. Right-clicking a non-blank Access Key cell offers to copy its value to the
 * system clipboard.
 */
package legacy.bd.nexus.ui.db;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import legacy.bd.client.ClientUserInstance;
import legacy.bd.client.NexusDBClient;
import legacy.bd.client.ui.BasicGroupEditorPanel;
import legacy.bd.client.ui.GroupRequestAccessPanel;
import legacy.bd.client.ui.GroupTableModel;
import legacy.bd.client.ui.JoinGroupDialog;
import legacy.bd.net.Group;
import legacy.bd.net.User;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIClient;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.ui.table.ToolTipCellRenderer;
import legacy.bd.util.CompletionException;
import legacy.bd.util.UserInputException;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public class MyGroupsPanel extends JPanel {
 
  /**
   * Written by the Create and Cancel buttons of the create dialog; it starts true, so closing the
   * dialog any other way counts as a cancel.
   */
  private boolean canceled = true;
  /**
   * Null until setUser is called; update() and joinGroups() do nothing while it is null.
   */
  private User user;
  private GroupTableModel model;
  private TableSorter sorter;
  private JXTable groupsTable;
  private Action messageAction;
  
  public MyGroupsPanel() {
    initComponents();   
  }
  
  private void initComponents() {
    setLayout(new MigLayout());
   
    // The label starts as "Messages" and is replaced by "Requests", plain or red, the first time
    // update() runs with a user.
    messageAction = new AbstractAction("Messages") {
      public void actionPerformed(ActionEvent evt) {
        displayMessages();
      }
    };
    messageAction.getValue(AbstractAction.NAME);
    
    add(UIUtil.createActionPanel(new Action[] {
      new AbstractAction("Create Group") {
        public void actionPerformed(ActionEvent evt) {
          createGroup();
        }
      },
      new AbstractAction("Refresh") {
        public void actionPerformed(ActionEvent evt) {
          update();
        }
      },
    
      new AbstractAction("Join Group") {
        public void actionPerformed(ActionEvent evt) {
          joinGroups();
        }
      },
      messageAction
    }, true, 5), "wrap");
    
    model = new GroupTableModel();
    // JXTable's own sorting is switched off below, leaving row order to this TableSorter; that is
    // why clicked view rows must go through modelIndex before reading the model.
    sorter = new TableSorter(model);
    groupsTable = new JXTable(sorter);
    sorter.setTableHeader(groupsTable.getTableHeader());
    
    ToolTipCellRenderer toolTipRenderer = new ToolTipCellRenderer();
    toolTipRenderer.setWordCount(10);
    groupsTable.getColumnExt("Description").setCellRenderer(toolTipRenderer);
    
    groupsTable.setSortable(false);
    groupsTable.setHighlighters(new Highlighter[] { HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER) });
    JScrollPane jScrollPane1 = new javax.swing.JScrollPane(groupsTable);
    add(jScrollPane1, "span,h :10000:,w :10000:,wrap");
    
    groupsTable.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (UIUtil.isRightClick(e)) {
          int row = groupsTable.rowAtPoint(e.getPoint());
          // rowAtPoint returns -1 when the click falls outside any row, so such clicks are
          // ignored.
          if (row < 0 || row >= groupsTable.getRowCount()) {
            return;
          }
          // Selecting the clicked row makes the right-clicked row visibly the one the popup refers
          // to.
          groupsTable.setRowSelectionInterval(row, row);
          
          row = ((TableSorter)groupsTable.getModel()).modelIndex(row);
          
          int col = groupsTable.columnAtPoint(e.getPoint());
          // The column is mapped to its model index so a reordered column still reads the right
          // model value.
          col = groupsTable.getColumnModel().getColumn(col).getModelIndex();
          
          final String value = (String)model.getValueAt(row, col);
          // The popup appears only for the Access Key column with a non-blank value; the cast
          // assumes that column holds strings.
          if (!"Access Key".equals(model.getColumnName(col)) 
          || value == null || "".equals(value.trim())) {
            return;
          }
          
          JPopupMenu pm = new JPopupMenu();
          JMenuItem copyItem = new JMenuItem(new AbstractAction("Copy") {
            public void actionPerformed(ActionEvent evt) {
              // The value is captured when the menu is built, so Copy places that cell's text on
              // the clipboard even if the table changes meanwhile.
              StringSelection ss = new StringSelection(value);
              Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
            }
          });
          
          pm.add(copyItem);
          pm.show(groupsTable, e.getX(), e.getY());
        }
      }
    });
  }
  
  public void setUser(User currentUser) {
    this.user = currentUser;
    update();
  }
  
  private void update() {
    if (user != null) { 
      List<Group> groups = null;
      try {
        groups = NexusDBClient.get(user).memberOf();
        model.populate(groups);
        // The plain label is restored before scanning, so the red label disappears once no group
        // has requesters left.
        messageAction.putValue(AbstractAction.NAME, "Requests");
        for (Group g : groups) {
          // With groups A (no requesters) and B (one requester), the scan stops at B and the label
          // turns red.
          if (!g.usersRequestingAccess.isEmpty()) {
            messageAction.putValue(AbstractAction.NAME, "<html><font color=red>Requests</font></html>");
            break;
          }
        }
      } catch (IOException ex) {
        throw new CompletionException(ex);
      } catch (UserInputException ex) {
        throw new CompletionException(ex);
      }
      
    }
  }
  
  private void createGroup() {
    // Reset so that a Create from an earlier dialog cannot carry over into this one.
    canceled = true;
    final BasicGroupEditorPanel panel = new BasicGroupEditorPanel();  
    
    final JDialog dialog = 
      DialogUtil.createJDialog(SwingxUIClient.getFrame(), "Create Group", true);
    
    dialog.getContentPane().add(panel);
    
    dialog.getContentPane().add(UIUtil.createActionPanel(new Action[] {
      new AbstractAction("Create") {
        public void actionPerformed(ActionEvent e) {
          // Only a null or empty name is rejected, and the dialog stays open; a name of spaces
          // passes this check.
          boolean validInput = panel.getGroupName() != null
              && !"".equals(panel.getGroupName());
          if (!validInput) {
            return;
          }          
          
          canceled = false;
          dialog.dispose();
        }
      },
      new AbstractAction("Cancel") {
        public void actionPerformed(ActionEvent e) {
          canceled = true;          
          dialog.dispose(); 
        }
      }
    }, true, 5), BorderLayout.SOUTH);
    
    dialog.setSize(DialogUtil.getHeightRelativeScreenSize(0.5, 0.33));
    dialog.setLocation(DialogUtil.getCenteredLocation(SwingxUIClient.getFrame(), dialog));
    // The code after this reads canceled and the panel's fields, so it relies on the dialog being
    // modal and blocking here until a button disposes it.
    dialog.setVisible(true);
    
    if (canceled) {
      return;
    }
    
    // This local user comes from ClientUserInstance, not from the field, and becomes the single
    // initial member of the new group.
    User user = ClientUserInstance.getUser(SwingxUIClient.getFrame());
    if (user == null) {
      return;
    }
    
    try {
      NexusDBClient.get(user).addGroup(panel.getGroupName(), 
          Collections.singletonList(user.getUserName()),
          panel.getDescription().trim(),
          panel.getAccessLevel());     
    } catch (UserInputException uie) {
      throw new CompletionException(uie);
    } catch (IOException ioe) {
      throw new CompletionException(ioe);
    }
    update();
  }
  
  private void joinGroups() {
    if (user == null) {
      return;
    }
    
    try {
      List<Group> groups = NexusDBClient.get(user).notMemberOf();
      
      JoinGroupDialog joinGroupDialog = new JoinGroupDialog(SwingxUIClient.getFrame(), groups);
      List<String> joinGroups = joinGroupDialog.getGroups();
      
      // An empty choice from the dialog sends no request to the server.
      if (!joinGroups.isEmpty()) {
        String retval = NexusDBClient.get(user).requestGroupAccess(joinGroups);      
        // The server's reply is shown only when it has non-blank text.
        if (retval != null && !"".equals(retval.trim())) {
          UIClient.getInstance().displayMessage(retval);
        }
      }
    } catch (UserInputException uie) {
      throw new CompletionException(uie);
    } catch (IOException ioe) {
      throw new CompletionException(ioe);
    }
  }
  
  private void displayMessages() {
    try {
      // The map goes from group name to the usernames asking to join it; an empty map ends the
      // method with a notice and no dialog.
      Map<String, List<String>> resultMap = NexusDBClient.get(user).listUsersRequestingGroupAccess();
      if (resultMap.isEmpty()) {
        UIClient.getInstance().displayMessage("You have no requests.");
        return;
      }
      
      List<String> groups = new ArrayList<String>();
      List<String> users = new ArrayList<String>();
      
      
      // The map is flattened into two parallel lists: {G1: [u1, u2], G2: [u3]} gives groups [G1,
      // G1, G2] and users [u1, u2, u3], so index i pairs a group with one requester.
      for (Map.Entry<String, List<String>> entry : resultMap.entrySet()) {
        for (String username : entry.getValue()) {
          groups.add(entry.getKey());
          users.add(username);
        }
      }
      
      GroupRequestAccessPanel groupRequestAccessPanel;
      groupRequestAccessPanel = new GroupRequestAccessPanel(groups.toArray(new String[0]), users.toArray(new String[0]));
      JDialog dialog = GroupRequestAccessPanel.createDialog(groupRequestAccessPanel);
      dialog.setVisible(true);
      
      // results is read by the same indexes as the two lists; any value other than 1 or -1 leaves
      // that request pending and unsent.
      int[] results = groupRequestAccessPanel.getResults();
      
      // Decisions are regrouped by group name so the server receives one add call and one decline
      // call per group rather than one per user.
      Map<String, List<String>> accepted = new HashMap<String, List<String>>();
      Map<String, List<String>> declined = new HashMap<String, List<String>>();
      
      // 1 marks an accepted request, -1 a declined one
      for (int i=0; i < results.length; i++) {
        if (results[i] == 1) {
          List<String> userList = accepted.get(groups.get(i));
          if (userList == null) {
            userList = new ArrayList<String>();
            accepted.put(groups.get(i), userList);
          }
          userList.add(users.get(i));
        }  else if (results[i] == -1) {
          List<String> userList = declined.get(groups.get(i));
          if (userList == null) {
            userList = new ArrayList<String>();
            declined.put(groups.get(i), userList);
          }
          userList.add(users.get(i));
        }
      }
      
      for (Map.Entry<String, List<String>> entry: accepted.entrySet()) {
        NexusDBClient.get(user).addGroupUsers(entry.getKey(), entry.getValue(), true);
      }
      
      for (Map.Entry<String, List<String>> entry: declined.entrySet()) {
        NexusDBClient.get(user).declineGroupAccess(entry.getKey(), entry.getValue());
      }
      update(); // message set to red if there are new requests
    } catch (UserInputException uie) {
      throw new CompletionException(uie);
    } catch (IOException ioe) {
      throw new CompletionException(ioe);
    }
  }
  
}

/*
 * Shows the projects the user owns in the table inherited from AbstractDbProjectsPanel, filled by
 * listOwnedProjects, and adds Change Permissions and Delete actions. A selection listener enables
 * Change Permissions only for exactly one selected row and Delete for one or more. Both actions
 * map selected view rows to model indexes through the sorter before indexing projects. They then
 * call NexusDBClient for the current user and refresh the table with update(). I/O and input
 * errors are rethrown as CompletionException. Chosen projects are stored as the
 * selected-my-projects option and saved at once.
 */
package legacy.bd.nexus.ui.db;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import legacy.bd.client.NexusDBClient;
import legacy.bd.net.Group;
import legacy.bd.net.cn.DBProjectWithInfoAndFactor;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.ui.DialogUtil;
import legacy.bd.util.CompletionException;
import legacy.bd.util.StringUtil;
import legacy.bd.util.Triple;
import legacy.bd.util.UserInputException;

public class MyDbProjectsPanel extends AbstractDbProjectsPanel {

  private Action changePermissionsAction;
  private Action deleteAction;
  
  public MyDbProjectsPanel() {
    super(false);
    
    // The listener dereferences the action fields, so getActions() must have assigned them before
    // any selection event fires.
    table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        boolean selected = table.getSelectedRowCount() > 0;
        
        changePermissionsAction.setEnabled(table.getSelectedRowCount() == 1);
        deleteAction.setEnabled(selected);
      }
    });
  }
  
  protected List<String> getSelectedProjectIds() {
    return OptionsData.getInstance().getDatabaseOptions().getSelectedMyProjects();
  }
  
  protected List<Action> getActions() {
    changePermissionsAction = new AbstractAction("Change Permissions") {
      public void actionPerformed(ActionEvent e) {
        performChangePermissions();
      }
    };
    
    deleteAction = new AbstractAction("Delete") {
      public void actionPerformed(ActionEvent e) {
        performDelete();
      }
    };
    changePermissionsAction.setEnabled(false);
    deleteAction.setEnabled(false);
    
    // Both custom actions start disabled and become usable only through the selection listener;
    // the refresh action from the base class is appended last.
    return Arrays.asList(changePermissionsAction, deleteAction, refreshAction());
  }
  
  protected List<DBProjectWithInfoAndFactor> refreshedProjectList(NexusDBClient sc) 
  throws IOException, UserInputException {
    return sc.listOwnedProjects();
  }
  
  private void performChangePermissions() {
    // A single row is used because the action is enabled only when exactly one row is selected;
    // the view row is converted so sorting does not pick the wrong project.
    int highlighted = highlightedInd();
    DBProjectWithInfoAndFactor pInfo = projects.get(highlighted);
    List<String> pGroups = pInfo.info.groups;
    List<String> visibleOnlyGroups = pInfo.info.visibleOnlyGroups;

    Triple<Set<String>, Set<String>, Set<String>> perms =
        permissionsTable(groups, pGroups, visibleOnlyGroups);
    
    // A null result from the dialog ends the method before any server call, leaving permissions
    // unchanged.
    if (perms == null) {
      return;
    }
    
    NexusDBClient sc = NexusDBClient.get(user);
    try {
      // The three sets from the dialog are passed in order as first, second and third for this one
      // project id.
      sc.updateProjectGroups(
          Collections.singletonList(projects.get(highlighted).project.id),
          perms.first, perms.second, perms.third);
    } catch (IOException ioe) {
      throw new CompletionException(ioe);
    } catch (UserInputException uie) {
      throw new CompletionException(uie);
    }
    update();
  }
  
  private void performDelete() {
    
    List<String> projectIDs = new ArrayList<String>();
    List<String> projectNames = new ArrayList<String>();
    
    // Ids and names are collected by model index in selection order, so the confirmation text
    // lists the projects exactly as they will be deleted.
    int[] highlighted = highlightedInds();
    for (int i : highlighted) {
      projectIDs.add(projects.get(i).project.id);
      projectNames.add(projects.get(i).project.properties.get("projectname"));
    }
    
    // With two projects selected the title reads "Delete 2 project(s)?" and the body lists each
    // name on its own indented line.
    boolean shouldDelete = DialogUtil.displayWarningDialog((Window) getTopLevelAncestor(), 
        "Delete " + projectIDs.size() + " project(s)?", 
        "Delete the following projects:\n  " 
            + StringUtil.separate(projectNames, "\n  "),
        "Delete Projects?");
    
    if (shouldDelete) {
      try {
        NexusDBClient sc = NexusDBClient.get(user);
        sc.deleteProjects(projectIDs);
      } catch (RemoteException ioe) {
        throw new CompletionException(ioe);
      } catch (UserInputException uie) {
        throw new CompletionException(uie);
      }
      update();
    }
  }
  
  private Triple<Set<String>, Set<String>, Set<String>> 
  permissionsTable(List<Group> groups, List<String> projectGroups, 
          List<String> visibleOnlyGroups) {
    ChangePermissionDialog dialog = 
      new ChangePermissionDialog((JFrame)getTopLevelAncestor());
    return dialog.getPermissions(groups, projectGroups, visibleOnlyGroups);
  } 
  
  /**
   * Each selected view row is translated independently; with view rows {0, 2} the result holds
   * sorter.modelIndex(0) and sorter.modelIndex(2) in that order.
   */
  private int[] highlightedInds() {
    int[] rows = table.getSelectedRows();
    int[] result = new int[rows.length];
    for (int i = 0; i < rows.length; i++) {
      result[i] = sorter.modelIndex(rows[i]);
    }
    return result;
  }
  
  private int highlightedInd() {
    // JTable.getSelectedRow gives the first selected view row, or -1 when none is selected.
    return sorter.modelIndex(table.getSelectedRow());
  }
  
  /**
   * Writes the current table selection into the options and saves the options immediately, so the
   * choice outlives the panel.
   */
  protected void saveSelections() {
    OptionsData.getInstance().getDatabaseOptions()
        .setSelectedMyProjects(selectedProjectIds());
    OptionsData.getInstance().save();
  }
}

/*
 * Builds a modal dialog with one combo box per group, each preselected from the project's current
 * lists, and blocks in setVisible until OK or Cancel disposes it. The accepted flag, which only OK
 * sets, decides whether the selections are read back into three name sets or null is returned.
 */
package legacy.bd.nexus.ui.db;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import legacy.bd.net.Group;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;
import legacy.bd.util.Triple;

import net.miginfocom.swing.MigLayout;

/**
 * Lets the owner of a project choose, for each group, whether its members may download the
 * project, only see it, or have no access.
 */
public class ChangePermissionDialog extends JDialog {
  private static final String DOWNLOAD = "Download", VISIBLE_ONLY = "Visible Only", NO_ACCESS = "No Access";

  /**
   * This is reset to false before each showing, so Cancel or closing the window yields null.
   */
  private boolean accepted;

  public ChangePermissionDialog(JFrame frame) {
    super(frame, "Change Permissions", true);
  }

  /**
   * Shows the groups with their current access, taken from the project's download and
   * visible-only groups, and waits for the user. Returns the groups allowed to download, the
   * groups denied, and the visible-only groups; null when the user cancels.
   */
  public Triple<Set<String>, Set<String>, Set<String>> getPermissions(List<Group> groups,
      List<String> projectGroups, List<String> visibleOnlyGroups) {
    JPanel panel = new JPanel(new MigLayout("", "[]10[grow]", ""));
    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    final JComboBox[] boxes = new JComboBox[groups.size()];
    for (int i = 0; i < groups.size(); i++) {
      String name = groups.get(i).name;
      boxes[i] = new JComboBox(new String[] {DOWNLOAD, VISIBLE_ONLY, NO_ACCESS});
      // A group in both lists shows as Download because that test runs first; null lists count as
      // empty, and a group in neither list gets No Access.
      if (projectGroups != null && projectGroups.contains(name)) {
        boxes[i].setSelectedItem(DOWNLOAD);
      } else if (visibleOnlyGroups != null && visibleOnlyGroups.contains(name)) {
        boxes[i].setSelectedItem(VISIBLE_ONLY);
      } else {
        boxes[i].setSelectedItem(NO_ACCESS);
      }
      panel.add(new JLabel(name));
      panel.add(boxes[i], "growx,wrap");
    }
    Action okAction = new AbstractAction("OK") {
      public void actionPerformed(ActionEvent e) {
        accepted = true;
        dispose();
      }
    };
    Action cancelAction = new AbstractAction("Cancel") {
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    };
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(new JScrollPane(panel), BorderLayout.CENTER);
    getContentPane().add(UIUtil.createActionPanel(new Action[] {okAction, cancelAction}, true, 5), BorderLayout.SOUTH);
    pack();
    setLocation(DialogUtil.getCenteredLocation(getOwner(), this));
    accepted = false;
    // Because the dialog is modal, this call returns only after the dialog is disposed or hidden.
    setVisible(true);
    if (!accepted) {
      return null;
    }
    // LinkedHashSet keeps the groups' order and collapses repeated names into one entry.
    Set<String> allow = new LinkedHashSet<String>();
    Set<String> deny = new LinkedHashSet<String>();
    Set<String> visible = new LinkedHashSet<String>();
    for (int i = 0; i < groups.size(); i++) {
      // Boxes and groups share indices, so box i's choice is stored under group i's name; any
      // choice other than Download or Visible Only counts as denied.
      Object sel = boxes[i].getSelectedItem();
      String name = groups.get(i).name;
      if (DOWNLOAD.equals(sel)) {
        allow.add(name);
      } else if (VISIBLE_ONLY.equals(sel)) {
        visible.add(name);
      } else {
        deny.add(name);
      }
    }
    return Triple.create(allow, deny, visible);
  }
}

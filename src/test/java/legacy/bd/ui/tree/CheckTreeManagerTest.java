/*
 * Tests CheckTreeManager on a JTree of two folders, KEGG with a1 and a2 and GO with b1, below a
 * hidden root. Clicks are sent to a node's row, and the checked state is read back as the
 * manager's selection paths (checked()) and as the renderer's JCheckBox for a node (box()). show()
 * creates the manager, so every test calls it before the helpers that use it.
 */
package legacy.bd.ui.tree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * Gene set files picked in a tree of folders with check boxes, as the enrichment options show
 * them: clicks on the check boxes, the checked paths and the boxes drawn.
 */
public class CheckTreeManagerTest {

    /**
     * Fields start in declaration order and node() appends each child, so the tree is complete
     * before the JTree is built; JUnit 4 makes a fresh instance for each test, so each test gets a
     * new tree.
     */
    private DefaultMutableTreeNode root = new DefaultMutableTreeNode("GeneSets");
    private DefaultMutableTreeNode kegg = node(root, "KEGG");
    private DefaultMutableTreeNode a1 = node(kegg, "a1");
    private DefaultMutableTreeNode a2 = node(kegg, "a2");
    private DefaultMutableTreeNode go = node(root, "GO");
    private DefaultMutableTreeNode b1 = node(go, "b1");
    private JTree tree = new JTree(root);
    private CheckTreeManager manager;

    private static DefaultMutableTreeNode node(DefaultMutableTreeNode parent, String name) {
        DefaultMutableTreeNode n = new DefaultMutableTreeNode(name);
        parent.add(n);
        return n;
    }

    private CheckTreeManager show() {
        tree.setRootVisible(false);
        manager = new CheckTreeManager(tree);
        // getRowCount is read on each pass, so rows opened by an expansion are reached too:
        // expanding KEGG adds a1 and a2 before GO.
        for (int row = 0; row < tree.getRowCount(); row++) {
            tree.expandRow(row);
        }
        tree.setSize(300, 300);
        return manager;
    }

    private void click(DefaultMutableTreeNode node, int dx) {
        Rectangle r = tree.getPathBounds(new TreePath(node.getPath()));
        // The event lands dx pixels right of the row's left edge and halfway down it; 5 hits the
        // check box and 60 falls on the name.
        tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_DOWN_MASK,
            r.x + dx, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
    }

    private List<String> checked() {
        List<String> names = new ArrayList<String>();
        TreePath[] paths = manager.getSelectionModel().getSelectionPaths();
        // A null from getSelectionPaths is treated as no checked paths.
        for (TreePath p : paths == null ? new TreePath[0] : paths) {
            names.add(p.getLastPathComponent().toString());
        }
        return names;
    }

    private JCheckBox box(DefaultMutableTreeNode node) {
        int row = tree.getRowForPath(new TreePath(node.getPath()));
        // The renderer is asked for the node as unselected and expanded, at its current row.
        Container c = (Container) tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false, true,
            node.isLeaf(), row, false);
        // The cast relies on the rendered component being a container whose first child is the
        // check box.
        return (JCheckBox) c.getComponent(0);
    }

    @Test
    public void clickingCheckBoxesChecksNodesAndTheirFolders() {
        show();
        click(a1, 5);
        assertEquals(Arrays.asList("a1"), checked());
        // A partly checked folder is drawn as a selected but disabled box.
        assertEquals(false, box(kegg).isEnabled());
        assertEquals(true, box(kegg).isSelected());
        // With both files checked, the folder stands for them.
        click(a2, 5);
        // Once every child is checked, the selection holds only the folder path.
        assertEquals(Arrays.asList("KEGG"), checked());
        assertEquals(true, box(a1).isSelected());
        // A child under a checked folder is drawn selected and enabled.
        assertEquals(true, box(a1).isEnabled());
        // A click on the name, past the check box, changes nothing.
        click(b1, 60);
        assertEquals(Arrays.asList("KEGG"), checked());
        click(a1, 5);
        // Unchecking a1 under the checked KEGG leaves only its sibling a2.
        assertEquals(Arrays.asList("a2"), checked());
    }

    @Test
    public void uncheckingUnderACheckedFolderKeepsTheRestChecked() {
        show();
        manager.getSelectionModel().addSelectionPath(new TreePath(root.getPath()));
        manager.getSelectionModel().removeSelectionPath(new TreePath(a1.getPath()));
        List<String> now = checked();
        // The names are sorted because the selection order is not fixed.
        Collections.sort(now);
        assertEquals(Arrays.asList("GO", "a2"), now);

        manager.getSelectionModel().setSelectionPaths(new TreePath[] {
            new TreePath(a1.getPath()), new TreePath(kegg.getPath()) });
        // Setting a child together with its folder keeps only the folder.
        assertArrayEquals(new Object[] { "KEGG" }, checked().toArray());
        // A null array clears every check.
        manager.getSelectionModel().setSelectionPaths(null);
        assertEquals(0, checked().size());
    }
}

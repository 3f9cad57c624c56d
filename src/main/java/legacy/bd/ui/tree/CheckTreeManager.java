/*
 * Adds check boxes to an existing JTree and records which nodes are checked separately from the
 * tree's own selection. The manager listens for mouse clicks on the tree. A click inside the
 * check-box width at the left of a row toggles that path in a CheckTreeSelectionModel, whose
 * overrides store each checked subtree as the path of its highest fully checked node. A
 * CheckTreeCellRenderer shares that model and asks it, for each row, whether the row is checked or
 * partly checked. Every change, whether from a click or from a caller using getSelectionModel,
 * ends in tree.treeDidChange so the rows are redrawn.
 */
package legacy.bd.ui.tree;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Puts a check box before each node of a tree. Checking a node checks its whole subtree, and a
 * node all of whose children are checked is checked itself; the checked nodes are kept in a
 * selection model of their own, in which a checked subtree stands as the one path of its root.
 * A node with only some checked descendants shows a greyed check box.
 */
public class CheckTreeManager extends MouseAdapter implements TreeSelectionListener {
    private CheckTreeSelectionModel selectionModel;
    private JTree tree;
    /**
     * Width in pixels of a default check box. A click further right than this from the row's left
     * edge is ignored here.
     */
    private int hotspot = new JCheckBox().getPreferredSize().width;

    public CheckTreeManager(JTree tree) {
        this.tree = tree;
        // The checked paths live in their own model built on the tree's current TreeModel, so
        // highlighting a row and checking it stay independent.
        selectionModel = new CheckTreeSelectionModel(tree.getModel());
        // The tree's existing renderer is wrapped, so labels and icons look as before, with the
        // check box added at the left.
        tree.setCellRenderer(new CheckTreeCellRenderer(tree.getCellRenderer(), selectionModel));
        tree.addMouseListener(this);
        selectionModel.addTreeSelectionListener(this);
    }

    /**
     * This is typed as a DefaultTreeSelectionModel, but add, remove and set calls on it still run
     * the overrides below, so callers get the same subtree collapsing as clicks do.
     */
    public DefaultTreeSelectionModel getSelectionModel() {
        return selectionModel;
    }

    @Override
    public void mouseClicked(MouseEvent me) {
        TreePath path = tree.getPathForLocation(me.getX(), me.getY());
        // path is null when the click misses every row. The x of getPathBounds is where the row,
        // and so the check box, begins.
        if (path == null || me.getX() > tree.getPathBounds(path).x + hotspot) {
            return;
        }
        // With dig set, a node under a checked ancestor counts as checked, so clicking it unchecks
        // it rather than storing a redundant path.
        boolean selected = selectionModel.isPathSelected(path, true);
        // The model fires several events while it collapses or splits subtrees. The listener is
        // detached meanwhile, and the finally block repaints once and restores the listener even
        // if the change throws.
        selectionModel.removeTreeSelectionListener(this);
        try {
            if (selected) {
                // In DefaultTreeSelectionModel, removeSelectionPath and addSelectionPath pass a
                // one-element array to the plural methods, which are overridden below.
                selectionModel.removeSelectionPath(path);
            } else {
                selectionModel.addSelectionPath(path);
            }
        } finally {
            selectionModel.addTreeSelectionListener(this);
            tree.treeDidChange();
        }
    }

    /**
     * Reached for changes made through getSelectionModel outside mouseClicked, so the check boxes
     * follow the model.
     */
    public void valueChanged(TreeSelectionEvent e) {
        tree.treeDidChange();
    }

    /**
     * Selection model of the checked nodes.
     */
    private static class CheckTreeSelectionModel extends DefaultTreeSelectionModel {
        private TreeModel model;

        CheckTreeSelectionModel(TreeModel model) {
            this.model = model;
            // Discontiguous mode lets unrelated paths anywhere in the tree be checked together.
            setSelectionMode(DISCONTIGUOUS_TREE_SELECTION);
        }

        /**
         * Whether some node below the path is checked while the path itself is not.
         */
        boolean isPartiallySelected(TreePath path) {
            // A checked path, or one under a checked ancestor, is drawn as fully checked and never
            // as partial.
            if (isPathSelected(path, true)) {
                return false;
            }
            TreePath[] selectionPaths = getSelectionPaths();
            if (selectionPaths == null) {
                return false;
            }
            // Every call scans all stored paths, so the cost per rendered row grows with the
            // number of checked paths.
            for (TreePath p : selectionPaths) {
                if (isDescendant(p, path)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Whether the path or, when dig is set, one of its ancestors is checked.
         */
        boolean isPathSelected(TreePath path, boolean dig) {
            if (!dig) {
                return super.isPathSelected(path);
            }
            // Climbs toward the root until a stored path is found. For example, with /r/a stored,
            // /r/a/b/c climbs to /r/a and answers true, while /r/x climbs past /r and answers
            // false.
            while (path != null && !super.isPathSelected(path)) {
                path = path.getParentPath();
            }
            return path != null;
        }

        /**
         * True only when path1 lies strictly below path2: it must be longer and hold path2's nodes
         * in each leading position, compared by identity rather than equals.
         */
        private static boolean isDescendant(TreePath path1, TreePath path2) {
            Object[] obj1 = path1.getPath();
            Object[] obj2 = path2.getPath();
            if (obj1.length <= obj2.length) {
                return false;
            }
            for (int i = 0; i < obj2.length; i++) {
                if (obj1[i] != obj2[i]) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void setSelectionPaths(TreePath[] paths) {
            // Replacing the selection is a clear followed by the overridden add, so the new paths
            // are collapsed the same way; null just clears.
            clearSelection();
            if (paths != null) {
                addSelectionPaths(paths);
            }
        }

        @Override
        public void addSelectionPaths(TreePath[] paths) {
            // Paths are handled one at a time, so later ones see the collapsing already done for
            // earlier ones.
            for (TreePath path : paths) {
                // A checked path replaces the checked paths below it.
                TreePath[] selectionPaths = getSelectionPaths();
                if (selectionPaths != null) {
                    List<TreePath> toRemove = new ArrayList<TreePath>();
                    for (TreePath p : selectionPaths) {
                        if (isDescendant(p, path)) {
                            toRemove.add(p);
                        }
                    }
                    super.removeSelectionPaths(toRemove.toArray(new TreePath[0]));
                }
                // While all the siblings are checked, the parent stands for them.
                while (areSiblingsSelected(path)) {
                    TreePath parent = path.getParentPath();
                    if (parent == null) {
                        break;
                    }
                    List<TreePath> siblings = new ArrayList<TreePath>();
                    Object node = parent.getLastPathComponent();
                    for (int i = 0; i < model.getChildCount(node); i++) {
                        siblings.add(parent.pathByAddingChild(model.getChild(node, i)));
                    }
                    super.removeSelectionPaths(siblings.toArray(new TreePath[0]));
                    path = parent;
                }
                // Only the highest path reached is stored. super is used so this insert does not
                // rerun the collapsing.
                super.addSelectionPaths(new TreePath[] { path });
            }
        }

        private boolean areSiblingsSelected(TreePath path) {
            TreePath parent = path.getParentPath();
            if (parent == null) {
                return false;
            }
            Object node = path.getLastPathComponent();
            Object parentNode = parent.getLastPathComponent();
            for (int i = 0; i < model.getChildCount(parentNode); i++) {
                Object child = model.getChild(parentNode, i);
                // Uses the exact test, not dig, and skips the node being added by identity. A
                // stored path below a sibling does not make that sibling count as checked.
                if (child != node && !super.isPathSelected(parent.pathByAddingChild(child))) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void removeSelectionPaths(TreePath[] paths) {
            for (TreePath path : paths) {
                // A one-element path is the root, which has no ancestor to split. The root or a
                // stored path is simply removed; its descendants were already dropped when it was
                // stored.
                if (path.getPathCount() == 1 || super.isPathSelected(path)) {
                    super.removeSelectionPaths(new TreePath[] { path });
                } else {
                    uncheckUnderCheckedAncestor(path);
                }
            }
        }

        /**
         * The path lies under a checked ancestor: the ancestor is unchecked and, on the way down
         * to the path, the other children are checked instead.
         */
        private void uncheckUnderCheckedAncestor(TreePath path) {
            List<TreePath> chain = new ArrayList<TreePath>();
            TreePath p = path;
            // Gathers the path and its unstored ancestors top down, stopping at the first stored
            // ancestor p. If none is stored, nothing was checked and nothing changes.
            while (p != null && !super.isPathSelected(p)) {
                chain.add(0, p);
                p = p.getParentPath();
            }
            if (p == null) {
                return;
            }
            super.removeSelectionPaths(new TreePath[] { p });
            // Example: with A stored, where A has children b and c and b has children x and y,
            // unchecking A/b/x gives chain [A/b, A/b/x]. A is removed, the step A/b adds A/c, and
            // the step A/b/x adds A/b/y.
            for (TreePath step : chain) {
                TreePath parent = step.getParentPath();
                Object parentNode = parent.getLastPathComponent();
                for (int i = 0; i < model.getChildCount(parentNode); i++) {
                    Object child = model.getChild(parentNode, i);
                    if (child != step.getLastPathComponent()) {
                        // super is used so these sibling paths are not collapsed back into their
                        // parent.
                        super.addSelectionPaths(new TreePath[] { parent.pathByAddingChild(child) });
                    }
                }
            }
        }
    }

    /**
     * Draws a check box before what the tree's own renderer draws.
     */
    private static class CheckTreeCellRenderer extends JPanel implements TreeCellRenderer {
        private CheckTreeSelectionModel selectionModel;
        private TreeCellRenderer delegate;
        private JCheckBox checkBox = new JCheckBox();

        CheckTreeCellRenderer(TreeCellRenderer delegate, CheckTreeSelectionModel selectionModel) {
            super(new BorderLayout());
            this.delegate = delegate;
            this.selectionModel = selectionModel;
            // Neither the panel nor the check box paints a background, so the tree's background
            // shows through.
            setOpaque(false);
            checkBox.setOpaque(false);
        }

        /**
         * The same panel is returned for every row and refilled on each call, so no state from the
         * previous row may linger.
         */
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {
            Component renderer = delegate.getTreeCellRendererComponent(tree, value, selected,
                expanded, leaf, row, hasFocus);
            // A row with no path is drawn unchecked.
            TreePath path = tree.getPathForRow(row);
            boolean checked = false;
            boolean partial = false;
            if (path != null) {
                checked = selectionModel.isPathSelected(path, true);
                partial = selectionModel.isPartiallySelected(path);
            }
            // A partial node shows a ticked but disabled box on light grey, which tells it apart
            // from a fully checked one. A null background falls back to the inherited one.
            checkBox.setSelected(checked || partial);
            checkBox.setEnabled(!partial);
            checkBox.setBackground(partial ? Color.LIGHT_GRAY : null);
            // The delegate's component may differ from the last call, so the children are rebuilt
            // each time with the check box at the left.
            removeAll();
            add(checkBox, BorderLayout.WEST);
            add(renderer, BorderLayout.CENTER);
            return this;
        }
    }
}

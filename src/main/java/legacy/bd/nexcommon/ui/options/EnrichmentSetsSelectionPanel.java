/*
 * Builds a checkbox tree of the .gmt gene set files found under a "GeneSets" directory, checks the
 * ones the shared selection object already lists, and writes the checked files back to it when
 * updateModel is called. The constructor walks the directory with createNodes, which gathers every
 * file leaf into leafNodes, and initializeSelections then matches leaf file paths against the
 * loaded selections. When saving, a checked path may be a folder, so savePath descends to every
 * leaf under it. If the directory is absent or holds no gene set files, no tree is built,
 * hasContext returns false and updateModel returns false without touching the selections.
 */
package legacy.bd.nexcommon.ui.options;

import java.io.File;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import legacy.bd.nexcommon.annotations.SelectedExternalGeneSets;
import legacy.bd.nexcommon.ui.AbstractOptionsPanel;
import legacy.bd.ui.FileUtil;
import legacy.bd.ui.tree.CheckTreeManager;

public class EnrichmentSetsSelectionPanel extends AbstractOptionsPanel {
            
    /**
     * Stays null when no gene set files were found, which is what hasContext reports.
     */
    private JTree tree;
    /**
     * Null under the same condition as tree; updateModel tests it before using the selection
     * model.
     */
    private CheckTreeManager manager;
    private SelectedExternalGeneSets gsSelections;
    /**
     * Holds only the .gmt file nodes, each with a File as its user object, in the order
     * createNodes met them.
     */
    private ArrayList<DefaultMutableTreeNode> leafNodes;
    
   public EnrichmentSetsSelectionPanel(SelectedExternalGeneSets sets) {        
        this.gsSelections = sets;
        leafNodes = new ArrayList<DefaultMutableTreeNode>();
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        
        // A relative path, so it resolves against the process working directory.
        File root = new File("GeneSets");
        if (root.isDirectory()) { // the gene sets directory may be missing
            DefaultMutableTreeNode top = createNodes(root);
            if (top != null) { // it may not contain any gene set files
                tree = new JTree(top);
                // Hiding the root lets the top-level folders and files appear as the first level.
                tree.setRootVisible(false);
                manager = new CheckTreeManager(tree);
                // Selections must be loaded before initializeSelections, or contains would test
                // against an empty set and nothing would start checked.
                gsSelections.load();
                initializeSelections();
                add(new JScrollPane(tree));
            }
        }
    }
    
    // returns null if there was nothing of substance under the directory
    private DefaultMutableTreeNode createNodes(File dir) {
        // Set only when a child node is actually added, so a folder with no .gmt files anywhere
        // below it is dropped.
        boolean added = false;
        DefaultMutableTreeNode result = new DefaultMutableTreeNode(dir.getName());
        File[] files = dir.listFiles();
        // pass 1: the directories
        for (final File f : files) {
            if (f.isDirectory()) {
                // A subfolder that yields null has nothing usable below it and is left out.
                DefaultMutableTreeNode dirNode = createNodes(f);
                if (dirNode != null) {
                    result.add(dirNode);
                    added = true;
                }
            }
        }
        // pass 2: the files
        for (final File f : files) {
            if (!f.isDirectory()) {
                String fn = f.getName();
                String ext = FileUtil.getSuffix(fn);
                // equals is case-sensitive, so the suffix must match "gmt" exactly as
                // FileUtil.getSuffix returns it.
                if (ext.equals("gmt")) {
                    fn = FileUtil.removeSuffixFromFilename(fn);
                    if (fn.length() > 0) {  // skip .gmt files with an empty base name
                        final String setName = fn;
                        // The File is kept as user object so its path can be recovered later,
                        // while toString gives the tree the base name from
                        // removeSuffixFromFilename as its label.
                        DefaultMutableTreeNode fileNode = new DefaultMutableTreeNode(f) {
                            @Override
                            public String toString() {
                                return setName;
                            }
                        };
                        leafNodes.add(fileNode);
                        result.add(fileNode);
                        added = true;
                    }
                }
            }
        }
        return added ? result : null;
    }
    
    /**
     * A leaf starts checked when its File path, in the same relative form savePath writes, is
     * found in the loaded selections.
     */
    private void initializeSelections() {
        ArrayList<TreePath> selected = new ArrayList<TreePath>();
        for (DefaultMutableTreeNode leaf : leafNodes) {
            File f = (File) leaf.getUserObject();
            if (gsSelections.contains(f.getPath())) {
                selected.add(new TreePath(leaf.getPath()));
            }
        }
        manager.getSelectionModel().addSelectionPaths(selected.toArray(new TreePath[0]));
    }

    public boolean hasContext() {
        return tree != null;
    }
    
    /**
     * Rebuilds the selections from scratch, so unchecked files are dropped; returns true even when
     * nothing is checked.
     */
    public boolean updateModel() {
        // have to save selections to gsSelections
        // only things are leaves, and only file names
        
        if (manager == null)
            return false;
        
        gsSelections.clear();
        
        // The code allows a null result, leaving the selections empty after the clear.
        TreePath[] checkedPaths = manager.getSelectionModel().getSelectionPaths();
        if (checkedPaths != null)        
            for (TreePath path : checkedPaths) {
                // save the leaves under the checked node recursively
                savePath(path.getLastPathComponent());
            }
        return true;
    }
    
    /**
     * Folder nodes always have at least one child, because createNodes drops empty ones, so any
     * leaf reached here is a file node holding a File; a leaf under two checked paths is passed to
     * addPath once for each.
     */
    private void savePath(Object parent) {
        if (tree.getModel().isLeaf(parent)) {
            File file =(File) ((DefaultMutableTreeNode) parent).getUserObject();
            gsSelections.addPath(file.getPath());
        }
        else {
            int childCount = tree.getModel().getChildCount(parent);
            for (int i=0; i<childCount; i++) {
                savePath(tree.getModel().getChild(parent, i));
            }
        }
    }

    @Override
    public String getTitle() {
        return "Gene Enrichment Sets Selection";
    }
}

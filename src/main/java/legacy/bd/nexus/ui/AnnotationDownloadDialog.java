/*
 * Shows a modal checkbox tree of annotation files and returns the paths the user left checked. The
 * constructor replaces the user object of every node below the root with a CheckNode that starts
 * checked, then builds a tree whose renderer and editor draw and toggle those CheckNodes.
 * getSelectedFileNames shows the dialog and blocks until Download, Cancel or the close button
 * disposes it. Only after Download does it walk the tree and join the ancestor texts of each
 * checked leaf with "/". Toggling a box pushes the new state down to all descendants and up
 * through ancestors by swapping in new CheckNode objects.
 */
package legacy.bd.nexus.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import legacy.bd.ui.DialogUtil;

public class AnnotationDownloadDialog extends JDialog
{

    private DefaultMutableTreeNode treeNode;
    /**
     * Starts true, so closing the window with its close button, which only disposes, counts as a
     * cancel.
     */
    private boolean                canceled = true;
    /**
     * Rebuilt as a fresh list on every call to getSelectedFileNames.
     */
    private List<String>           filenames;

    public AnnotationDownloadDialog(Frame frame, DefaultMutableTreeNode tn)
    {
        super(frame);
        // The conversion starts from the root of the whole tree, not from tn. It runs before
        // initComponents so the renderer sees CheckNodes from the first paint. The root itself is
        // skipped and keeps its original user object.
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tn.getRoot();
        createCheckNode(root);

        this.treeNode = tn;
        initComponents();
    }

    private void createCheckNode(DefaultMutableTreeNode node)
    {
        for (int i=0; i<node.getChildCount(); i++)
        {
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) node.getChildAt(i);
            // The label comes from the toString of the existing user object, and every node starts
            // checked.
            childNode.setUserObject( new CheckNode(childNode.getUserObject().toString(), true) );
            createCheckNode(childNode);
        }
    }

    public List<String> getSelectedFileNames()
    {
        // The dialog is modal, so this call blocks until a button or the close button disposes it;
        // only then is canceled read.
        this.setVisible(true);

        // A cancel returns this empty list rather than null.
        filenames = new ArrayList<String>();
        if (!canceled)
        {
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeNode.getRoot();
            getSelectedFileNames(root);
        }

        return filenames;
    }

    /**
     * Recurses through inner nodes and turns only leaves into names; the check state of an inner
     * node is never read here.
     */
    private void getSelectedFileNames(DefaultMutableTreeNode node)
    {
        for (int i=0; i<node.getChildCount(); i++)
        {
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) node.getChildAt(i);
            if (childNode.isLeaf())
            {
                // if selected, then add to filenames
                CheckNode cn = (CheckNode) childNode.getUserObject();
                if (cn.getSelected())
                {
                    TreeNode[] treeNodes = childNode.getPath();
                    StringBuffer sb = new StringBuffer();
                    // Example: a leaf "b" under top-level node "a" has the path [root, a, b] of
                    // length 3. The root adds nothing, "a" makes count 1 (1 < 2, so "/" follows),
                    // and "b" makes count 2, giving "a/b".
                    int count = 0;
                    for (TreeNode parentNode : treeNodes)
                    {
                        if (parentNode instanceof DefaultMutableTreeNode)
                        {
                            Object userObject = ((DefaultMutableTreeNode) parentNode).getUserObject();
                            // The root's user object is not a CheckNode, so it adds no segment and
                            // no separator.
                            if (userObject instanceof CheckNode)
                            {
                                sb.append( ((CheckNode) userObject).getText() );
                                count++;
                                if (count < treeNodes.length - 1)
                                {
                                    sb.append("/");
                                }
                            }
                        }
                    }
                    filenames.add( sb.toString() );
                }
            }
            else
            {
                getSelectedFileNames(childNode);
            }
        }
    }

    private void initComponents()
    {
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.setTitle("Annotations available for download");

        JTree tree = new JTree(treeNode);
        // With the root hidden, its children appear as the top rows.
        tree.setRootVisible(false);
        expandAll(tree);
        // Editing must be enabled for a click to reach the checkbox editor.
        tree.setEditable(true);
        tree.setCellRenderer(new CheckBoxNodeRenderer());
        tree.setCellEditor(new CheckBoxNodeEditor(tree));
        getContentPane().add(new JScrollPane(tree));

        JButton doneButton = new JButton(new AbstractAction("Download") 
        {
            public void actionPerformed(ActionEvent evt)
            {
                // The flag is set before dispose because dispose ends the modal wait in
                // getSelectedFileNames, which reads it next.
                canceled = false;
                AnnotationDownloadDialog.this.dispose();
            }
        });
        // Equal preferred and maximum sizes stop the horizontal Box from stretching the buttons.
        // The glue on both sides keeps them centered.
        doneButton.setPreferredSize(new Dimension(100, 25));
        doneButton.setMaximumSize(new Dimension(100, 25));

        JButton cancelButton = new JButton(new AbstractAction("Cancel") 
        {
            public void actionPerformed(ActionEvent evt)
            {
                canceled = true;
                AnnotationDownloadDialog.this.dispose();
            }
        });
        cancelButton.setPreferredSize(new Dimension(100, 25));
        cancelButton.setMaximumSize(new Dimension(100, 25));

        Box vbox = Box.createVerticalBox();
        Box hbox = Box.createHorizontalBox();
        vbox.setBorder( BorderFactory.createEmptyBorder(10,10,10,10) );
        hbox.add( Box.createHorizontalGlue() );
        hbox.add(doneButton);
        hbox.add( Box.createHorizontalStrut(5) );
        hbox.add(cancelButton);
        hbox.add( Box.createHorizontalGlue() );
        vbox.add(hbox);
        getContentPane().add(vbox, BorderLayout.SOUTH);

        // Modality has to be set before getSelectedFileNames calls setVisible, or that call would
        // not block.
        this.setModal(true);
        this.setSize(DialogUtil.getHeightRelativeScreenSize( 0.3, 0.4 ));
        this.setLocation(DialogUtil.getCenteredDialogLocation(this));
    }

    private void expandAll(JTree tree)
    {
        // getRowCount grows as each row expands, so rows revealed by an earlier expansion are
        // reached later in the same loop, which opens every level.
        for(int row = 0; row < tree.getRowCount(); ++row) tree.expandRow(row);
    }

    /**
     * State changes never modify a CheckNode; the editor replaces the node's user object with a
     * new one instead.
     */
    private class CheckNode
    {
        private String text;
        private boolean selected;

        private CheckNode(String text, boolean selected)
        {
            this.text = text;
            this.selected = selected;
        }

        public String getText() { return text; }
        public boolean getSelected() { return selected; }
    }

    /**
     * A single JCheckBox is reused to paint every row, so each call resets its text, check state
     * and colors.
     */
    private class CheckBoxNodeRenderer extends JCheckBox implements TreeCellRenderer
    {

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            tree.convertValueToText(value, selected, expanded, leaf, row, false);
            // Nodes whose user object is not a CheckNode, such as the root, are drawn checked by
            // default.
            setSelected(true);
            setEnabled( tree.isEnabled() );
            setForeground( tree.getForeground() );
            setBackground( tree.getBackground() );
            if ((value != null) && (value instanceof DefaultMutableTreeNode))
            {
                Object userObject = ((DefaultMutableTreeNode) value).getUserObject();
                if (userObject instanceof CheckNode)
                {
                    CheckNode cn = (CheckNode) userObject;
                    setText( cn.getText() );
                    setSelected( cn.getSelected() );
                }
                else if (userObject instanceof String)
                {
                    setText( userObject.toString() );
                }
            }
            return this;
        }
    }

    private class CheckBoxNodeEditor extends AbstractCellEditor implements TreeCellEditor
    {
        /**
         * This is a separate renderer from the tree's. Its checkbox is the one the user clicks,
         * and getCellEditorValue reads the new state back from it.
         */
        private CheckBoxNodeRenderer renderer;
        private JTree tree;
        private ItemListener itemListener;

        private CheckBoxNodeEditor(JTree tree)
        {
            this.tree = tree;
            renderer = new CheckBoxNodeRenderer();
        }

        /**
         * Replaces the CheckNode of every descendant at any depth with one in the given state.
         */
        private void updateChildrenState(DefaultMutableTreeNode node, boolean state)
        {
            for (int i=0; i<node.getChildCount(); i++)
            {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
                Object userObject = child.getUserObject();
                if (userObject instanceof CheckNode)
                {
                    String text = ((CheckNode) userObject).getText();
                    child.setUserObject( new CheckNode(text, state) );
                }
                updateChildrenState(child, state);
            }
        }

        /**
         * Checking a node checks its parent and, through recursion, every ancestor. Unchecking
         * clears the parent only when every other child holding a CheckNode is already unchecked;
         * otherwise the climb stops there.
         */
        private void updateParentState(DefaultMutableTreeNode node, boolean state)
        {
            TreeNode parent = node.getParent();
            if (parent != null && parent instanceof DefaultMutableTreeNode)
            {
                DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) node.getParent();

                boolean changeParentState = true;
                // When checking, the loop runs zero times, so the parent is always changed.
                int childCount = state ? 0 : parentNode.getChildCount();
                for (int i=0; i<childCount; i++)
                {
                    DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) parentNode.getChildAt(i);
                    // The edited node is skipped because its own CheckNode still holds the old
                    // state until the tree stores the editor value.
                    if (node != childNode)
                    {
                        Object userObject = childNode.getUserObject();
                        if (userObject instanceof CheckNode)
                        {
                            if (state != ((CheckNode) userObject).getSelected())
                            {
                                changeParentState = false;
                                break;
                            }
                        }
                    }
                }

                if (changeParentState)
                {
                    Object userObject = parentNode.getUserObject();
                    if (userObject instanceof CheckNode)
                    {
                        String text = ((CheckNode) userObject).getText();
                        parentNode.setUserObject( new CheckNode(text, state) );
                    }
                    // The recursion ends when a parent is left unchanged or when getParent returns
                    // null above the root.
                    updateParentState(parentNode, state);
                }
            }
        }
        /**
         * Runs when editing stops, so the cascades happen before the returned CheckNode is stored.
         * The default model that JTree builds from a TreeNode stores that value as the edited
         * node's user object.
         */
        public Object getCellEditorValue()
        {
            TreePath path = tree.getEditingPath();
            if (path != null)
            {
                Object node = path.getLastPathComponent();
                if ((node != null) && (node instanceof DefaultMutableTreeNode))
                {
                    DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) node;
                    if (!treeNode.isLeaf())
                    {
                        updateChildrenState(treeNode, renderer.isSelected());
                    }
                    updateParentState(treeNode, renderer.isSelected());
                }
                // The descendants and ancestors received new objects without any model event, so a
                // repaint is needed to show them.
                tree.repaint();
            }
            // The renderer's text and state are those loaded for the edited row, plus the click
            // that toggled it.
            return new CheckNode(renderer.getText(), renderer.isSelected());
        }

        public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row)
        {
            if (itemListener != null)
            {
                renderer.removeItemListener(itemListener);
            }
            // The renderer loads the node's label and check state; the selected and focus flags
            // are forced to true.
            Component editor = renderer.getTreeCellRendererComponent(tree, value, true, expanded, leaf, row, true);
             
            // The previous edit's listener is removed first, so the shared renderer holds only one.
            // It stops editing as soon as the box is clicked, so a single click commits the
            // change.
            itemListener = new ItemListener()
            {
                public void itemStateChanged(ItemEvent itemEvent)
                {
                    if (stopCellEditing())
                    {
                        fireEditingStopped();
                    }
                }
            };
            if (editor instanceof JCheckBox)
            {
                ((JCheckBox)editor).addItemListener(itemListener);
            }

            return editor;
        }
    }
}

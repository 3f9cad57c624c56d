package legacy.bd.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import legacy.bd.util.SystemUtil;

/**
 * A class of static utility methods to help in constructing the user interface.
 */
public class UIUtil {

     // static place holder image loaded once for use
     private static ImageIcon loadAnimation =
          ResourceLoader.loadIconAbsolute("bd/resources/loading.gif");

    /**
     * Returns the gif animation icon loaded from a common resource.
     *
     * @return the loading gif animation
     */
    public static ImageIcon loadAnimation() {
        return loadAnimation; }


    // longest prototype string
    public static final String longestPT =
        "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX";

    /**
     * Creates a JPanel with the given buttons centered along the horizontal
     * and the given spacing between buttons.  The panel will have a three
     * pixel strut on the top and bottom.
     *
     * @param actions the actions for the panel buttons
     * @param centered specifies whether to have panel buttons centered
     * @param hgap the pixel gap between buttons
     * @return panel containing the action buttons
     */
    public static JPanel createActionPanel(Action[] actions,
                                           boolean centered, int hgap) {
        // No accessories; only the action buttons go into the panel.
        return createActionPanel(actions,new JComponent[0],centered,hgap);
    }


    /**
     * Creates a JPanel with the given buttons centered along the horizontal
     * and the given spacing between buttons.  The panel will have a three
     * pixel strut on the top and bottom.
     *
     * @param actions the actions for the panel buttons
     * @param accessories additional components to be included after the action buttons
     * @param centered specifies whether to have panel buttons centered
     * @param hgap the pixel gap between buttons
     * @return panel containing the action buttons
     */
    public static JPanel createActionPanel(Action[] actions,
                                           JComponent[] accessories,
                                           boolean centered, int hgap) {
        // Action buttons come first and accessories follow, in array order.
        JComponent[] buttons = new JComponent[actions.length+accessories.length];
        for (int i=0; i<actions.length; i++) buttons[i] = new JButton(actions[i]);
        for (int i=0; i<accessories.length; i++) buttons[i+actions.length] = accessories[i];
        return createButtonPanel(buttons,centered,hgap);
    }


    /**
     * Creates a button panel from the given array of buttons, According to
     * the states of the flags
     *
     * @param buttons the buttons to lay out in the panel
     * @param centered specifies whether to have panel buttons centered
     * @param hgap the pixel gap between buttons
     * @return panel containing the array of buttons
     */
    public static JPanel createButtonPanel(JComponent[] buttons,
                                           boolean centered, int hgap) {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.Y_AXIS));
        // load up box with buttons
        buttonPanel.add(Box.createVerticalStrut(3));
        Box hbox = Box.createHorizontalBox();
        if (centered) {
            // Leading glue plus the trailing glue added after the buttons centers them; otherwise
            // a fixed gap of hgap indents them from the left.
            hbox.add(Box.createHorizontalGlue());
        } else {
            hbox.add(Box.createRigidArea(new Dimension(hgap,4)));
        }
        // find max of buttons to align1
        int maxwidth = 0;
        int maxheight = 0;
        // Every component is later forced to the largest preferred width and height so that all
        // buttons line up at one size; an empty array leaves both at 0.
        for (int i = 0; i < buttons.length; i++) {
            Dimension d = buttons[i].getPreferredSize();
            if (maxwidth < d.width) maxwidth = d.width;
            if (maxheight < d.height) maxheight = d.height;
        }

        // adjust buttons to allign
        for (int i = 0; i < buttons.length; i++) {
            Dimension prefDim = new Dimension(maxwidth,maxheight);
            buttons[i].setPreferredSize(prefDim);
            // Setting the maximum size stops BoxLayout from stretching buttons past the shared
            // size.
            buttons[i].setMaximumSize(prefDim);
            hbox.add(buttons[i]);
            // Gaps go only between components, none after the last.
            if (i < buttons.length-1) {
                hbox.add(Box.createRigidArea(new Dimension(hgap,4)));
            }
        }
        hbox.add(Box.createHorizontalGlue());
        buttonPanel.add(hbox);
        buttonPanel.add(Box.createVerticalStrut(3));
        return buttonPanel;
    }


    /**
     * Returns a horizontal strut for comp display
     *
     * @param width in pixels for the strut
     * @return 2 pixel high horizontal strut
     */
    private static Component horizontalStrut(int width) {
        return Box.createRigidArea(new Dimension(width,2));
    }

    /**
     * Creates a labels to the left of the comp returned horizontally packed
     * and with prefered sizes.
     *
     * @param label the label for the field
     * @param comp the component to label
     */
    public static JComponent label(String label, JComponent comp) {
        JPanel result = new JPanel();
        result.setLayout(new BoxLayout(result,BoxLayout.X_AXIS));
        result.add(horizontalStrut(2));
        JLabel theLabel = new JLabel(label);
        result.add(theLabel);
        result.add(horizontalStrut(4));
        result.add(comp);
        int height = comp.getPreferredSize().height ;
        // Height is pinned to the preferred height so the component cannot grow or shrink
        // vertically within the row; its width stays free.
        comp.setMaximumSize(new Dimension(comp.getMaximumSize().width, height));
        comp.setMinimumSize(new Dimension(comp.getMinimumSize().width, height));
        return result;
    }


    /**
     * Returns a label alligned using the specified position.
     *
     * @param label the label text
     * @param allign can be LEFT,RIGHT or CENTER from SwingConstants)
     * @return a label alligned with glue spaces on left, right or both.
     */
    public static JComponent getAllignedLabel(String label, int allign) {
        Box result = Box.createHorizontalBox();
        // CENTER, or any value other than LEFT and RIGHT, gets glue on both sides.
        if (allign != SwingConstants.LEFT)
            result.add(Box.createHorizontalGlue());
        result.add(new JLabel(label));
        if (allign != SwingConstants.RIGHT)
            result.add(Box.createHorizontalGlue());
        return result;
    }


    /**
     * Returns a string of X characters suitable to set as a prototype value for a
     * data list.
     *
     * @param len the number of X(s) in the prototype string.  Lengths beyond that of
     *        the longest prototype string return the longest prototype string.
     * @return the prototype string of length X.
     */
    public static String getPrototypeString(int len) {
        // For example, a length of 100 returns all 72 X characters; a negative length makes
        // substring throw.
        if (len >= longestPT.length()) return longestPT;
        else {
            return longestPT.substring(0,len);
        }
    }



    /**
     * If we are on the event thread, invokes the runnable immediately;
     * otherwise starts the runnable on the event thread and waits for
     * it to complete. Will only throw unchecked exceptions back to the
     * caller.
     * 
     * @param r a runnable
     */
    public static void runOnEventThreadAndWait(final Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            // Running directly on the event thread avoids invokeAndWait, which throws an Error
            // when called from that thread.
            r.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (InterruptedException ie) {
                throw new RuntimeException(ie);
            } catch (InvocationTargetException ie) {
                // Both checked failures are rethrown as RuntimeException, so callers only ever see
                // unchecked exceptions.
                throw new RuntimeException(ie);
            }
        }
    }

    /**
     * Indicates whether event is a right mouse button click based on the platform
     * 
     * @param e event to evaluate
     * @return true if event is a right mouse button click
     */
    public static boolean isRightClick(MouseEvent e) {
        if (SystemUtil.isMacPlatform()) {
            // On Mac, Control plus button 1 also counts as a right click, alongside button 3.
            return (isControlDown(e) && isButton1(e)) || isButton3(e);
        } else {
            return isButton3(e);
        }
    }

    public static boolean isButton1(MouseEvent e) {
        return (e.getModifiers() & InputEvent.BUTTON1_MASK) != 0;
    }
    public static boolean isButton3(MouseEvent e) {
        return (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0;
    }
    public static boolean isControlDown(MouseEvent e) {
        return e.isControlDown();
    }

    /**
     * Adds an escape key close action to the dialog. Will only work if 'dialog' is an instance of {@link RootPaneContainer}.
     * 
     * @param dialog to add the escape listener to
     */
    public static void addEscapeListener(final Component dialog) {
        ActionListener escListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Escape only hides the window; it does not dispose it.
                dialog.setVisible(false);
            }
        };
        // Components that are not RootPaneContainers are silently left without an Escape binding.
        if (dialog instanceof RootPaneContainer) {
            ((RootPaneContainer) dialog).getRootPane().registerKeyboardAction(escListener,
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }
    }

    /**
     * Returns a new color with the components of the given color and a transparency of 50.
     * @param c the color to copy
     * @return a new color with the given values and a transparency of 50.
     */
   public static Color makeTransparent(Color c) { return makeTransparent(c,50); }
   
   /**
    * Returns a new color with the components of the given color and specified transparency.
    * @param c the color to copy
    * @param transparency the transparency level (0 transparent, 255 opaque)
    * @return a new color with the given values and specified transparency.
    */
   public static Color makeTransparent(Color c, int transparency) {
        // Only the alpha is replaced; a transparency outside 0 to 255 makes the Color constructor
        // throw.
        return new Color(c.getRed(),c.getGreen(),c.getBlue(),transparency);
    }    

   /**
    * Sets up undo and redo for a text component.
    * 
    * @param comp text component to initialize for undo operations
    */
   public static void makeUndoable(JTextComponent comp) {
       comp.getDocument().addUndoableEditListener(new UndoListener(comp));
   }
   
   public static class UndoListener implements UndoableEditListener {
       
       /**
        * With this constructor no key bindings are installed; edits are recorded but can only be
        * undone by calling the actions directly.
        */
       public UndoListener() {};
       
       public UndoListener(JTextComponent textArea) {
           // Get the text component's document's undo event listener actions
           
        InputMap inputMap = textArea.getInputMap();
        ActionMap actionMap = textArea.getActionMap();
        
        
        // Get the undo/redo keystrokes by platforms
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
            "undo");
        actionMap.put("undo",_undoAction);

        // Redo is Shift plus the shortcut and Z on Mac, and the shortcut plus Y on other
        // platforms.
        if (SystemUtil.isMacPlatform()) {
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
                InputEvent.SHIFT_DOWN_MASK |
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                "redo");
        } else {
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                "redo");
        }
        actionMap.put("redo",_redoAction);
        
        
    }

    public void undoableEditHappened(UndoableEditEvent event) {
        // Add edit to undo and update undo actio
        _undo.addEdit(event.getEdit());
        // Both actions are refreshed because a new edit enables undo and discards any pending
        // redo.
        _undoAction._updateUndoState();
        _redoAction._updateRedoState();
    }
    
    protected UndoAction _undoAction = new UndoAction();

    protected RedoAction _redoAction = new RedoAction();
    
    protected UndoManager _undo = new UndoManager();

    protected class UndoAction extends AbstractAction {

        public UndoAction() {
            super("Undo");
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            try {
                _undo.undo();
            } catch (CannotUndoException ex) {
                throw new RuntimeException("Unable to undo.", ex);
            }
            _updateUndoState();
            // An undo makes a redo possible, so both actions are re-evaluated.
            _redoAction._updateRedoState();
        }

        protected void _updateUndoState() {
            if (_undo.canUndo()) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        }
    }

    protected class RedoAction extends AbstractAction {

        public RedoAction() {
            super("Redo");
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            try {
                _undo.redo();
            } catch (CannotRedoException ex) {
                throw new RuntimeException("Unable to redo.", ex);
            }
            _updateRedoState();
            _undoAction._updateUndoState();
        }

        protected void _updateRedoState() {
            if (_undo.canRedo()) {
                setEnabled(true);
            } else {
                setEnabled(false);
            }
        }
    }

    }

    /**
     * Returns the window title for dialogs and frames
     * @param frame a dialog or frame
     * @return the window's title, or an empty string for other windows.
     */
    public static String getWindowTitle(Window frame) {
        if (frame instanceof Dialog) return ((Dialog)frame).getTitle();
        else if (frame instanceof Frame) return ((Frame)frame).getTitle();
        else return "";
    }

    public static final Color CLUST_COL_COLOR = new Color(179, 217, 255, 100); // cluster column color
    
}

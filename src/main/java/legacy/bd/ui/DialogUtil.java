package legacy.bd.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Sizes and places windows relative to the screen or to other windows, and shows the standard
 * message dialogs.
 */
public class DialogUtil {

    public static Dimension getScreenSize() {
        return Toolkit.getDefaultToolkit().getScreenSize();
    }

    /**
     * The given fractions of the screen width and height.
     */
    public static Dimension getScreenSize(double xFraction, double yFraction) {
        Dimension screen = getScreenSize();
        // Truncates toward zero. For example, a 1920x1080 screen at 0.5 and 0.3 gives 960x324.
        return new Dimension((int) (screen.width * xFraction), (int) (screen.height * yFraction));
    }

    public static Dimension getProportionalScreenDimension(float xFraction, float yFraction) {
        // The float fractions are widened to double before use.
        return getScreenSize(xFraction, yFraction);
    }

    /**
     * Both sides as fractions of the screen height, so the shape does not depend on how wide the
     * screen is.
     */
    public static Dimension getHeightRelativeScreenSize(double xFraction, double yFraction) {
        // For example, a screen 1080 high at 0.5 and 0.3 gives 540x324, whatever its width.
        int height = getScreenSize().height;
        return new Dimension((int) (height * xFraction), (int) (height * yFraction));
    }

    /**
     * The location that centres the component on the screen.
     */
    public static Point getCenter(Component comp) {
        Dimension screen = getScreenSize();
        Dimension size = comp.getSize();
        // Clamped at 0, so a component larger than the screen keeps its top-left corner on screen.
        return new Point(Math.max(0, (screen.width - size.width) / 2),
            Math.max(0, (screen.height - size.height) / 2));
    }

    /**
     * The location that centres child over parent, or on the screen when parent is null or not
     * showing.
     */
    public static Point getCenteredLocation(Component parent, Component child) {
        // getLocationOnScreen throws for a component that is not showing, so such parents fall
        // back to the screen.
        if (parent == null || !parent.isShowing()) {
            return getCenter(child);
        }
        Rectangle bounds = new Rectangle(parent.getLocationOnScreen(), parent.getSize());
        Dimension size = child.getSize();
        return new Point(Math.max(0, bounds.x + (bounds.width - size.width) / 2),
            Math.max(0, bounds.y + (bounds.height - size.height) / 2));
    }

    /**
     * The location that centres the window over its owner, or on the screen when it has none.
     */
    public static Point getCenteredDialogLocation(Component comp) {
        // Only windows have owners; any other component is centred on the screen.
        Window owner = comp instanceof Window ? ((Window) comp).getOwner() : null;
        return getCenteredLocation(owner, comp);
    }

    public static void center(Component parent, Component child) {
        child.setLocation(getCenteredLocation(parent, child));
    }

    /**
     * A dialog owned by the window that holds parent.
     */
    public static JDialog createJDialog(Component parent, String title, boolean modal) {
        // parent may be any component; its enclosing window becomes the dialog's owner.
        Window window = parent == null ? null
            : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        JDialog dialog;
        if (window instanceof Frame) {
            dialog = new JDialog((Frame) window, title, modal);
        } else if (window instanceof Dialog) {
            dialog = new JDialog((Dialog) window, title, modal);
        } else {
            // With no frame or dialog to own it, Swing gives the dialog a shared hidden owner
            // frame.
            dialog = new JDialog((Frame) null, title, modal);
        }
        return dialog;
    }

    /**
     * A header line above the message in a scrolling text area.
     */
    public static JComponent getScrollableMessagePanel(String header, String message) {
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        if (header != null && header.length() > 0) {
            panel.add(new JLabel(header), BorderLayout.NORTH);
        }
        JTextArea area = new JTextArea(message);
        area.setEditable(false);
        // Sets the caret to the start, so the view opens at the first line of the message.
        area.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(area);
        scroll.setBorder(BorderFactory.createEtchedBorder());
        // Sized from the screen height, so the area keeps the same shape on wide screens.
        scroll.setPreferredSize(getHeightRelativeScreenSize(0.5, 0.3));
        panel.add(scroll, BorderLayout.CENTER);
        return panel;
    }

    public static void displayMessageDialog(Component parent, String header, String message, String title) {
        JOptionPane.showMessageDialog(parent, getScrollableMessagePanel(header, message), title,
            JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * Shows the warning with Continue and Cancel; true when the user continues.
     */
    public static boolean displayWarningDialog(Component parent, String header, String message, String title) {
        String[] options = { "Continue", "Cancel" };
        int answer = JOptionPane.showOptionDialog(parent, getScrollableMessagePanel(header, message),
            title, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
        // Closing the dialog returns -1, which counts as Cancel.
        return answer == 0;
    }

    /**
     * Shows the message with the given options over the main frame; returns the index of the
     * option chosen, or -1 when the dialog is closed.
     */
    public static int getOptionDialog(String header, String message, String title, String[] options) {
        // With no client instance, the dialog has no parent and is centred on the screen. options
        // must hold at least one entry, because options[0] is the default.
        Component parent = SwingxUIClient.getInstance() == null ? null : SwingxUIClient.getFrame();
        return JOptionPane.showOptionDialog(parent,
            getScrollableMessagePanel(header, message), title, JOptionPane.DEFAULT_OPTION,
            JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
    }
}

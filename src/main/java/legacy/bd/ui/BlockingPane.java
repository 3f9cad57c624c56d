package legacy.bd.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Glass pane of a window. While listening it swallows mouse and key input to the window below,
 * so nothing can be started during a background task; in demo mode it paints the water mark.
 */
public class BlockingPane extends JComponent {
    private Window window;
    private boolean demo;
    private boolean blocking;
    private Component focusOwner;

    /**
     * Any mouse listener on the glass pane makes it take the mouse events, so they no longer reach
     * the components below.
     */
    private MouseAdapter mouseBlocker = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            e.consume();
        }
    };
    private KeyAdapter keyBlocker = new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
            e.consume();
        }
    };

    public BlockingPane(boolean demo) {
        this(null, demo);
    }

    public BlockingPane(Window window, boolean demo) {
        this.window = window;
        this.demo = demo;
        setOpaque(false);
    }

    /**
     * Starts blocking input, showing the given cursor (the wait cursor when null).
     */
    public void listen(Cursor cursor) {
        // A repeated call only changes the cursor; the focus owner is remembered from the first
        // call.
        if (!blocking) {
            blocking = true;
            // Without a window, the owner of the focus anywhere in the application is remembered.
            focusOwner = window != null ? window.getFocusOwner()
                : KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            addMouseListener(mouseBlocker);
            addMouseMotionListener(mouseBlocker);
            addMouseWheelListener(mouseBlocker);
            addKeyListener(keyBlocker);
            setFocusable(true);
            setVisible(true);
            // The pane takes the focus so key presses reach keyBlocker instead of the component
            // that had it.
            requestFocusInWindow();
        }
        setCursor(cursor != null ? cursor : Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    /**
     * Stops blocking and gives the focus back to the component that had it.
     */
    public void disconnect() {
        if (!blocking) {
            return;
        }
        blocking = false;
        removeMouseListener(mouseBlocker);
        removeMouseMotionListener(mouseBlocker);
        removeMouseWheelListener(mouseBlocker);
        removeKeyListener(keyBlocker);
        setFocusable(false);
        setCursor(null);
        // The remembered component is then forgotten, so a later listen remembers a fresh one.
        if (focusOwner != null) {
            focusOwner.requestFocusInWindow();
            focusOwner = null;
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (demo) {
            // The shared default mark is used when one is set.
            WaterMark mark = WaterMark.defaultWaterMark != null ? WaterMark.defaultWaterMark
                : new WaterMark("DEMO");
            mark.paint((Graphics2D) g.create(), new Rectangle(getSize()));
        }
    }
}

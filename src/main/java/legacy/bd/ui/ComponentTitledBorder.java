/*
 * Wraps another border and draws a row of components, left to right, across its top edge in place
 * of a title. paintBorder lays them out and records each one's rectangle in bounds, in the same
 * order as components. The mouse listener added to the container in the constructor tests the
 * event point against those rectangles and dispatches a copy of the event to the deepest child
 * under the pointer. Until the first paint, bounds is empty and no event is forwarded.
 */
package legacy.bd.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Border with components (e.g. a check box) in place of a title. The components are drawn on the
 * top edge of the wrapped border, and mouse events on them in the container are passed on to
 * them, so they work as if they were part of the container.
 */
public class ComponentTitledBorder implements Border {
    private static final int OFFSET = 5;

    private List<Component> components;
    private JComponent container;
    private Border border;
    private List<Rectangle> bounds = new ArrayList<Rectangle>();

    public ComponentTitledBorder(Component component, JComponent container, Border border) {
        this(Collections.singletonList(component), container, border);
    }

    public ComponentTitledBorder(List<Component> components, JComponent container, Border border) {
        // The list is copied, so later changes to the caller's list cannot shift indices against
        // bounds.
        this.components = new ArrayList<Component>(components);
        this.container = container;
        this.border = border;
        MouseAdapter forwarder = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                forward(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                forward(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                forward(e);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                forward(e);
            }
        };
        container.addMouseListener(forwarder);
        container.addMouseMotionListener(forwarder);
    }

    private void forward(MouseEvent e) {
        for (int i = 0; i < bounds.size(); i++) {
            Rectangle r = bounds.get(i);
            if (r.contains(e.getX(), e.getY())) {
                Component comp = components.get(i);
                // The point is first made relative to comp, then the offset of each ancestor
                // between target and comp is removed. Example: a click at (20, 8) in a rectangle
                // at (15, 2) is (5, 6) in comp, and a child at (3, 0) receives (2, 6).
                int x = e.getX() - r.x;
                int y = e.getY() - r.y;
                Component target = SwingUtilities.getDeepestComponentAt(comp, x, y);
                if (target == null) {
                    target = comp;
                }
                for (Component c = target; c != comp && c != null; c = c.getParent()) {
                    x -= c.getX();
                    y -= c.getY();
                }
                target.dispatchEvent(new MouseEvent(target, e.getID(), e.getWhen(), e.getModifiers(),
                    x, y, e.getClickCount(), e.isPopupTrigger(), e.getButton()));
                // The title components are only drawn by paintBorder, so a change such as a
                // toggled check box shows only after this repaint of its rectangle.
                container.repaint(r);
                return;
            }
        }
    }

    /**
     * Sums the preferred widths and keeps the largest preferred height: 60x20 and 40x16 give
     * 100x20.
     */
    private Dimension titleSize() {
        int width = 0;
        int height = 0;
        for (Component comp : components) {
            Dimension d = comp.getPreferredSize();
            width += d.width;
            height = Math.max(height, d.height);
        }
        return new Dimension(width, height);
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Insets borderInsets = border.getBorderInsets(c);
        Insets insets = getBorderInsets(c);
        // The wrapped border runs through the middle of the title.
        int shift = (insets.top - borderInsets.top) / 2;
        // With a 20-pixel title over a border whose top inset is 2, the top inset becomes 20 and
        // shift becomes 9, so the border's top line runs near the title's middle.
        border.paintBorder(c, g, x, y + shift, width, height - shift);
        bounds.clear();
        int cx = x + OFFSET + borderInsets.left;
        for (Component comp : components) {
            Dimension d = comp.getPreferredSize();
            // Each component is centred vertically in the top inset: a 16-pixel one in a 20-pixel
            // inset sits at y + 2.
            Rectangle r = new Rectangle(cx, y + (insets.top - d.height) / 2, d.width, d.height);
            bounds.add(r);
            SwingUtilities.paintComponent(g, comp, (Container) c, r);
            cx += d.width;
        }
    }

    public Insets getBorderInsets(Component c) {
        Dimension size = titleSize();
        Insets insets = border.getBorderInsets(c);
        // The top inset grows to the tallest title component; the other sides come from the
        // wrapped border.
        return new Insets(Math.max(insets.top, size.height), insets.left, insets.bottom, insets.right);
    }

    public boolean isBorderOpaque() {
        return true;
    }
}

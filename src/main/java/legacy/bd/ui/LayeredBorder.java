/*
 * Combines two optional borders into one. Both paint over the same rectangle, bottom first, and
 * their insets and opacity are merged so the component leaves room for whichever layer needs more.
 */
package legacy.bd.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * Two borders painted over the same area, the second on top of the first; each inset is the
 * larger of the two.
 */
public class LayeredBorder implements Border {
    private Border bottom;
    private Border top;

    public LayeredBorder(Border bottom, Border top) {
        this.bottom = bottom;
        this.top = top;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        if (bottom != null) {
            bottom.paintBorder(c, g, x, y, width, height);
        }
        if (top != null) {
            top.paintBorder(c, g, x, y, width, height);
        }
    }

    public Insets getBorderInsets(Component c) {
        // A null layer counts as zero insets. For example, bottom (2, 2, 2, 2) with top (5, 0, 0,
        // 0) gives (5, 2, 2, 2).
        Insets b = bottom == null ? new Insets(0, 0, 0, 0) : bottom.getBorderInsets(c);
        Insets t = top == null ? new Insets(0, 0, 0, 0) : top.getBorderInsets(c);
        return new Insets(Math.max(b.top, t.top), Math.max(b.left, t.left),
            Math.max(b.bottom, t.bottom), Math.max(b.right, t.right));
    }

    public boolean isBorderOpaque() {
        // Opaque when either present layer reports itself opaque.
        return (bottom != null && bottom.isBorderOpaque()) || (top != null && top.isBorderOpaque());
    }
}

package legacy.bd.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * Border that leaves room on the left for a label, drawn there centred vertically (blue and
 * underlined when it is shown as a link), and optionally room on the right.
 */
public class LeftLabelBorder implements Border {
    private static final Color LINK_COLOR = new Color(0, 0, 204);

    private String label;
    private int leftInset;
    private int rightInset;
    private boolean labelAsLink;

    public LeftLabelBorder(String label, int leftInset) {
        this(label, leftInset, 0);
    }

    public LeftLabelBorder(String label, int leftInset, int rightInset) {
        this.label = label;
        this.leftInset = leftInset;
        this.rightInset = rightInset;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLabelAsLink(boolean labelAsLink) {
        this.labelAsLink = labelAsLink;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // Nothing is drawn, but the left inset is still reserved.
        if (label == null || label.length() == 0) {
            return;
        }
        // Drawn on a copy so the font, clip and color changes don't reach the caller's Graphics.
        // The copy is disposed at the end.
        Graphics g2 = g.create();
        g2.setFont(c.getFont());
        FontMetrics fm = g2.getFontMetrics();
        // Text that does not fit the inset is cut at its right.
        g2.clipRect(x, y, leftInset, height);
        // Baseline centring. With height 30, font height 16 and ascent 12, the baseline is at y +
        // 7 + 12 = y + 19.
        int textY = y + (height - fm.getHeight()) / 2 + fm.getAscent();
        int textX = x + 4;
        g2.setColor(labelAsLink ? LINK_COLOR : c.getForeground());
        g2.drawString(label, textX, textY);
        if (labelAsLink) {
            // The underline runs one pixel below the baseline, under the full text width, and is
            // clipped with the text.
            g2.drawLine(textX, textY + 1, textX + fm.stringWidth(label), textY + 1);
        }
        g2.dispose();
    }

    public Insets getBorderInsets(Component c) {
        // No room is taken above or below.
        return new Insets(0, leftInset, 0, rightInset);
    }

    public boolean isBorderOpaque() {
        // Only the text is drawn, and the background is not filled.
        return false;
    }
}

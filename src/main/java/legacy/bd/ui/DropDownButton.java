/*
 * Pairs a button with a popup menu, which each action event shows at the button's bottom-left
 * corner. With no icon given, an 8x8 arrow icon is used, and the text is placed before the icon.
 */
package legacy.bd.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * Button that opens its popup menu below itself when pressed; a small arrow after the text shows
 * that it does.
 */
public class DropDownButton extends JButton {
    private JPopupMenu popup;

    public DropDownButton(String text, Icon icon, JPopupMenu popup) {
        super(text, icon == null ? new Arrow() : icon);
        this.popup = popup;
        setHorizontalTextPosition(LEADING);
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Offset (0, getHeight()) in button coordinates puts the menu's top on the
                // button's bottom edge.
                DropDownButton.this.popup.show(DropDownButton.this, 0, getHeight());
            }
        });
    }

    private static class Arrow implements Icon {
        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(c.isEnabled() ? c.getForeground() : c.getBackground().darker());
            // A downward triangle seven pixels wide and four tall inside the 8x8 icon, drawn in a
            // darkened background color when the button is disabled.
            g.fillPolygon(new int[] { x, x + 7, x + 3 }, new int[] { y + 2, y + 2, y + 6 }, 3);
        }

        public int getIconWidth() {
            return 8;
        }

        public int getIconHeight() {
            return 8;
        }
    }
}

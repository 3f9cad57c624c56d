/*
 * Shows a map from names to colors as a two-column grid of labels and clickable swatches, and
 * writes each color the user picks straight back into that same map. Swatches read their color
 * from the shared map each time they paint, so the map is the only state. editColorMap puts a
 * panel over a copy in a dialog, so the caller's map itself is never changed.
 */
package legacy.bd.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Edits a map from names to colors in place: each name is shown with a swatch of its color, and
 * clicking the swatch lets the user pick another.
 */
public class ColorMapPanel extends JPanel {
    private Map<String, Color> colorMap;

    public ColorMapPanel(Map<String, Color> colorMap) {
        this.colorMap = colorMap;
        // Zero rows and two columns let the grid grow by one row per key; each key adds its label,
        // then its swatch, in the map's iteration order.
        setLayout(new GridLayout(0, 2, 10, 4));
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        for (String key : colorMap.keySet()) {
            add(new JLabel(key));
            add(new Swatch(key));
        }
    }

    public Map<String, Color> getColorMap() {
        return colorMap;
    }

    private class Swatch extends JComponent {
        private String key;

        Swatch(final String key) {
            this.key = key;
            setPreferredSize(new Dimension(40, 16));
            setToolTipText("Click to change the color of " + key);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // The chooser opens on the current color and returns null on Cancel, which
                    // leaves the map unchanged.
                    Color c = JColorChooser.showDialog(Swatch.this, key, colorMap.get(key));
                    if (c != null) {
                        colorMap.put(key, c);
                        repaint();
                    }
                }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            Color c = colorMap.get(key);
            // A key with no color is painted in the background color, so it shows as an empty box.
            g.setColor(c != null ? c : getBackground());
            // The fill stops one pixel short so that the outline drawn next frames it.
            g.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
            g.setColor(Color.DARK_GRAY);
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        }
    }

    /**
     * Lets the user edit a copy of the map in a modal dialog over the window. Returns the edited
     * copy on Ok, and the map as given on Cancel.
     */
    public static Map<String, Color> editColorMap(Window owner, Map<String, Color> map) {
        // A LinkedHashMap copy keeps the given map's order for the rows and keeps edits away from
        // the given map until the caller takes the copy.
        final Map<String, Color> copy = new LinkedHashMap<String, Color>(map);
        final JDialog dialog = DialogUtil.createJDialog(owner, "Color Map", true);
        // A one-element array, because the anonymous Ok action can only capture final locals but
        // must record the choice.
        final boolean[] ok = new boolean[1];
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(new JButton(new AbstractAction("Ok") {
            public void actionPerformed(ActionEvent e) {
                ok[0] = true;
                dialog.dispose();
            }
        }));
        buttons.add(new JButton(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        }));
        dialog.getContentPane().add(new JScrollPane(new ColorMapPanel(copy)), BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        Dimension max = DialogUtil.getHeightRelativeScreenSize(0.5, 0.7);
        // Caps the packed size, e.g. a packed 300x900 with a 640x600 limit becomes 300x600, and
        // the scroll pane scrolls the rest.
        dialog.setSize(Math.min(dialog.getWidth(), max.width), Math.min(dialog.getHeight(), max.height));
        dialog.setLocation(DialogUtil.getCenteredLocation((Component) owner, dialog));
        dialog.setVisible(true);
        // Any way of closing other than Ok leaves ok false, so the given map comes back.
        return ok[0] ? copy : map;
    }
}

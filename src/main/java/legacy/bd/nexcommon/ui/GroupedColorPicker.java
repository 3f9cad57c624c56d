/*
 * Shows a modal dialog for editing colors held in a two-level map keyed by group and then by
 * value. The panel lists the groups in sorted order, each as a full-width label followed by one
 * row per sorted value, holding a small swatch and the value's name. Clicking a swatch opens a
 * color chooser. A chosen color is written straight into the caller's map, and both the swatch and
 * the subject component are repainted, so anything the subject paints from the map picks up the
 * change.
 */
package legacy.bd.nexcommon.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.SwingxUIClient;

import net.miginfocom.swing.MigLayout;

public class GroupedColorPicker extends JPanel {
    
    /**
     * The caller's own map, edited in place by the swatches; every group and value shown must keep
     * a non-null entry because painting reads it directly.
     */
    private Map<String, Map<String, Color>> colors;
    private JComponent subject;
    
    public static void show(Map<String, Map<String, Color>> colors, JComponent subject, JFrame parent) {
        JDialog dialog = new JDialog(parent, "Edit Value Colors", true);
        GroupedColorPicker picker = new GroupedColorPicker(colors, subject);
        JPanel yBox = new JPanel();
        yBox.setLayout(new BoxLayout(yBox, BoxLayout.Y_AXIS));
        yBox.add(picker);
        yBox.add(Box.createVerticalGlue());
        JPanel xBox = new JPanel();
        xBox.setLayout(new BoxLayout(xBox, BoxLayout.X_AXIS));
        xBox.add(yBox);
        xBox.add(Box.createHorizontalGlue());
        JScrollPane scroll = new JScrollPane(xBox);
        dialog.getRootPane().setContentPane(scroll);
        // The size is capped by a screen-relative maximum; when the content is smaller it is used
        // plus a margin, e.g. a preferred 200x160 under a larger cap gives 300 wide and 160+30=190
        // high.
        Dimension maxDim = DialogUtil.getHeightRelativeScreenSize(0.3, 0.5);
        Dimension pref = xBox.getPreferredSize();
        if(maxDim.width > pref.width) {
            maxDim.width = pref.width + pref.width/2;
        }
        if(maxDim.height > pref.height) {
            maxDim.height = pref.height + (pref.height*3)/16;
        }
        dialog.setSize(maxDim);
        Point location = DialogUtil.getCenteredLocation(parent, dialog);
        // Centered horizontally on the parent but aligned with the parent's top edge.
        location.y = parent.getLocation().y;
        dialog.setLocation(location);
        // The dialog is modal, so this call blocks until the user closes it.
        dialog.setVisible(true);
    }
    
    public static void show(Map<String, Map<String, Color>> colors, JComponent subject) {
        show(colors, subject, SwingxUIClient.getFrame());
    }
    
    /**
     * Constructor for GroupedColorPicker.
     */
    public GroupedColorPicker(Map<String, Map<String, Color>> colormap, JComponent subject) {
        this.subject = subject;
        this.colors = colormap;
        setLayout(new MigLayout());
        ArrayList<String> tmpGroupNames = new ArrayList<String>(colormap.keySet());
        Collections.sort(tmpGroupNames);
        for (final String groupName : tmpGroupNames) {
            addGroup(groupName);
        }
    }    
    
    private void addGroup(String factor) {
        JLabel label = new JLabel(factor);
        // "span" gives the group label a row of its own above its values.
        add(label, "span, growy 10");
        Map<String, Color> entries = colors.get(factor);
        ArrayList<String> factorValues = new ArrayList<String>(entries.keySet());
        Collections.sort(factorValues);
        for(final String val : factorValues) {
            addRow(factor, val);
        }
    }
    
    private void addRow(String factor, String val) {
        ColorPicker cp = new ColorPicker(factor , val);
        // The swatch takes the first cell and the value's label ends the row with "wrap".
        add(cp, "span 1");
        JLabel lb = new JLabel(val, SwingConstants.LEFT);
        add(lb, "wrap");
    }
    
    private class ColorPicker extends JComponent {
        private String factor;
        private String val;
        
        ColorPicker(String factor, String val) {
            this.factor = factor;
            this.val = val;
            addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // The chooser opens on the current color and returns null on cancel, which
                    // leaves the map unchanged.
                    Color newCol = JColorChooser.showDialog(GroupedColorPicker.this, "Select color", colors.get(ColorPicker.this.factor).get(ColorPicker.this.val));
                    if(newCol!=null) {
                        colors.get(ColorPicker.this.factor).put(ColorPicker.this.val, newCol);
                        repaint();
                        subject.repaint();
                    }
                }
            });        
        }
        
        protected void paintComponent(Graphics g) {
            g.setColor(colors.get(factor).get(val));
            Dimension dim = getSize();
            g.fillRect(0,0,dim.width,dim.height);
            // Black top and left edges with white bottom and right edges draw the swatch as a
            // sunken bevel.
            g.setColor(Color.BLACK);
            g.drawLine(0,0,0,dim.height);
            g.drawLine(0,0,dim.width,0);
            g.setColor(Color.WHITE);
            g.drawLine(dim.width-1,dim.height-1,0,dim.height-1);
            g.drawLine(dim.width-1,dim.height-1,dim.width-1,0);
        }
        
        /**
         * Swatches stay a fixed 16x16 regardless of layout.
         */
        public Dimension getPreferredSize() {
            return new Dimension(16,16);
        }
        
        public Dimension getMinimumSize() {
            return new Dimension(16,16);
        }
    }
    
}

package legacy.bd.nexcommon.clustering.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.nexcommon.FactorUtil;
import legacy.bd.nexcommon.Factored;
import legacy.bd.nexcommon.clustering.Dendogram;
import legacy.bd.nexcommon.clustering.Dendogram.Info;
import legacy.bd.util.BinaryTree;
import legacy.bd.util.Triple;

/**
 * <p>
 * Panel for hierarchical clustering visualization with factor tracks
 * </p>
 *
 * @param <T> any factored object
 */
public class HierarchicalClusteringPanel<T extends Factored> extends JPanel implements ClusteringPanelUI {

    /**
     * Width in pixels of each leaf bar; every factor track uses the same width.
     */
    private static int LEAF_THICKNESS = 10;

    BinaryTree<Info> tree; // tree to be visualized
    double scaleX, scaleY; // x,y scale factors
    double clusterThreshold; // distance cutoff threshold for clustering
    boolean showLine;
    List<Set<Integer>> groups;

    Set<ChangeListener> listeners; // listeners listening changes to the clustering

    private List<T> samples; // current samples
    private int factorTrackThickness; // thickness of the factor rects
    private List<String> factors; // currently visible factors
    private Map<String, Set<String>> factorValMap; // lists of factor values in categorical factors
    private Map<String, Map<String, Color>> colorMap; // factor -> factor value -> color mapping
    private Map<Rectangle, String> rectToolTip; // factor rect -> tool tip
    private Map<Integer, Color> treeColors; // mapping of tree nodes to colors used in drawing the tree
    private double sampleStrWidth; // width reserved for the sample names

    public HierarchicalClusteringPanel(List<Triple<Integer, Integer, Double>> vals,
                                       List<T> samples, Map<String, Map<String, Color>> fcolors, Set<String> visFactorNames) {
        this.groups = new ArrayList<>();
        this.listeners = new HashSet<>();
        this.samples = samples;
        this.factors = new ArrayList<>();
        this.treeColors = new HashMap<>();
        this.factorValMap = FactorUtil.collectFactorValues(samples, visFactorNames);
        this.colorMap = fcolors;
        this.rectToolTip = new HashMap<>();
        this.tree = new Dendogram(vals).root();
        // The first cut is at half the root distance, so the initial grouping is never a single
        // cluster unless the tree itself forces it.
        this.clusterThreshold = 0.5 * tree.value().distance;
        updateGroups();

        addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                updateClusterThreshold(e.getX());
                repaint();
            }

            public void mouseMoved(MouseEvent e) {
                int index = -1;
                Rectangle rect = null;
                // Leaves take priority over factor and name rectangles; anywhere else the resize
                // cursor signals that dragging moves the cut.
                if ((index = findLeaf(tree, e.getPoint())) != -1) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    setToolTipText(getSampleName(index));
                } else if ((rect = findFactorRect(e.getPoint())) != null) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    setToolTipText(rectToolTip.get(rect));
                } else {
                    setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                    setToolTipText(null);
                }
            }
        });

        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                showLine = true;
                updateClusterThreshold(e.getX());
                repaint();
            }

            public void mouseReleased(MouseEvent e) {
                showLine = false;
                repaint();
            }
        });

        setBackground(Color.WHITE);
        setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
    }

    private void updateClusterThreshold(int x) {
        // Moving left raises the threshold. The floor of Double.MIN_VALUE keeps the threshold
        // positive, so leaves of distance 0 still fall below it and each forms its own group.
        clusterThreshold = Math.max(Double.MIN_VALUE, (xBase() - x) / scaleX);
        updateGroups();
    }

    public void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        // update scale so that all leaves fit the panel height
        scaleY = getHeight() / (1.0 * tree.leafCount());
        // get sample text attributes
        Font font = getFont(scaleY);
        if (font != null) {
            FontMetrics metrics = g.getFontMetrics(font);
            // Name width is capped at 20% of panel width so long names cannot squeeze out the
            // tree; with no readable font the previous width is kept.
            sampleStrWidth = metrics.stringWidth(getMaxSampleName());
            if (sampleStrWidth > getWidth() * 0.20)
                sampleStrWidth = getWidth() * 0.20;
        }
        // The root distance maps to 95% of the space left of the tracks, leaving a small left
        // margin.
        scaleX = 0.95 * xBase() / tree.value().distance;
        // Tooltip rectangles are rebuilt on every paint so hover lookups match the current layout.
        rectToolTip.clear();
        drawTree((Graphics2D) g, tree);
        if (showLine) {
            int lineLoc = (int) Math.round(xBase() - scaleX * clusterThreshold);
            g.setColor(Color.GRAY);
            g.drawLine(lineLoc, 0, lineLoc, getHeight());
        }
    }

    // updates groups of leaves belonging to the same cluster
    // if the number of groups changed notify listeners
    private void updateGroups() {
        // Only the group count is compared, so a change in membership with the same count is not
        // broadcast.
        int clusterCount = groups.size();
        this.groups.clear();
        updateGroups(tree, 0);
        if (groups.size() != clusterCount)
            broadcast();
    }

    // updates the cluster membership of tree's leaves and corresponding
    // tree groups treeColors (see method below). this method implements group
    // update by dfs-travers from tree root to leaves and splits tree top
    // appropriately to form maximal groups. at most one group comes from a
    // tree branch.
    // args: t subtree, count number of leaves in the groups made so far
    private int updateGroups(BinaryTree<Info> t, int count) {
        // Nodes at or above the threshold are drawn black and split further; the first node below
        // it becomes one whole group. Groups are therefore added in leaf order, top to bottom.
        if (t.value().distance >= clusterThreshold) {
            treeColors.put(t.value().index, Color.BLACK);
            if (!t.isLeaf()) {
                count = updateGroups(t.left(), count);
                count = updateGroups(t.right(), count);
            }
        } else { // make a new group, note leaf count and use it for group color
            int size = t.leafCount();
            // count is the number of leaves already grouped, so hue follows position: each group
            // takes the hue at the middle of its leaf span.
            Color c = notYellowColor(count, size);
            groups.add(new HashSet(2 * size));
            makeGroup(t, c);
            count += size;
        }
        return count;
    }

    // makes a group of tree at subtree t. Tree group contains all leaves
    // in subtree t to same group. args: t subtree, c tree group color
    private void makeGroup(BinaryTree<Info> t, Color c) {
        treeColors.put(t.value().index, c);
        if (!t.isLeaf()) {
            makeGroup(t.left(), c);
            makeGroup(t.right(), c);
        } else {
            int value = t.value().index;
            // Only leaves add indexes, always to the group just created in updateGroups.
            groups.get(groups.size() - 1).add(value);
        }
    }

    // draws tree to graphics
    private void drawTree(Graphics2D g, BinaryTree<Info> t) {
        Point p, p1, p2;
        Rectangle leafRect;
        g.setColor(treeColors.get(t.value().index));
        if (t.isLeaf()) {
            leafRect = getLeafRect(t);
            g.fill(leafRect);
            // draw factor rects
            for (int i = 1; i <= factors.size(); i++) {
                g.setColor(getColor(factors.get(i - 1), t.value().index));
                // Track i starts i leaf widths plus a 2 px gap per track to the right of the leaf
                // bar.
                Rectangle rect = new Rectangle(leafRect.x + leafRect.width * i + 2 * i, leafRect.y, leafRect.width,
                        leafRect.height);
                g.fill(rect);
                rectToolTip.put(rect, getFactorToolTip(factors.get(i - 1), t.value().index));
            }
            Font font = getFont(scaleY);
            if (font != null) {
                g.setFont(font);
                g.setColor(Color.black);
                // Names start after the leaf bar and all factor tracks, with the same 2 px gaps.
                Rectangle rect = new Rectangle(leafRect.x + (leafRect.width * (1 + factors.size()) + 2 * factors.size()),
                        leafRect.y, (int) sampleStrWidth, leafRect.height);
                rectToolTip.put(rect, getSampleName(t.value().index));
                g.drawString(getSampleName(t.value().index), leafRect.x + (leafRect.width * (1 + factors.size()) + 2 * factors.size()),
                        leafRect.y + leafRect.height / 2);
            }
        } else {
            p = getPosition(t);
            p1 = getPosition(t.left());
            p2 = getPosition(t.right());
            // Each internal node is drawn as a bracket: horizontal from the left child, vertical
            // at the node's distance, then horizontal to the right child.
            g.drawLine(p1.x, p1.y, p.x, p1.y);
            g.drawLine(p.x, p1.y, p.x, p2.y);
            g.drawLine(p.x, p2.y, p2.x, p2.y);
            drawTree(g, t.left());
            drawTree(g, t.right());
        }
    }

    private Font getFont(double size) {
        // 80% of row height, capped at 12; anything 6 or smaller returns null, and then names are
        // neither measured nor drawn.
        int fontSize = Math.min(12, (int) Math.floor(0.8 * size));
        if (fontSize > 6)
            return new Font("Lucida Bright Regular", Font.PLAIN, fontSize);
        else return null;
    }

    // returns the x coordinate of zero distance, left of the leaf, factor and name tracks
    private double xBase() {
        // The +1 and 2 per factor cover the pixel gaps between tracks. Because leaves have
        // distance 0, they sit exactly at this x.
        return getWidth() - factorTrackThickness - (2 * factors.size() + 1) - LEAF_THICKNESS - sampleStrWidth;
    }

    // returns position of a drawn tree node
    // args: tree node t
    // ret : Point p, position
    private Point getPosition(BinaryTree<Info> t) {
        double x = xBase() - scaleX * (t.value()).distance;
        double y = scaleY * (t.value()).position();
        return new Point((int) Math.round(x), (int) Math.round(y));

    }

    // returns leaf rect
    // args: tree node t
    // ret : Rectangle rect, rectangle of the leaf
    private Rectangle getLeafRect(BinaryTree<Info> t) {
        Rectangle rect;
        int x = (int) Math.round(xBase() - scaleX * (t.value()).distance);
        // The leaf bar covers 90% of its row, centred on the leaf position, and is at least 1 px
        // high.
        int ylow = (int) Math.round(scaleY * (t.value().position() - 0.45));
        int yhigh = (int) Math.round(scaleY * (t.value().position() + 0.45));
        int height = Math.max(1, yhigh - ylow);
        rect = new Rectangle(x, ylow, LEAF_THICKNESS, height);
        return rect;
    }

    // returns a group color, skipping the yellow part of the hue circle
    private Color notYellowColor(int before, int size) {
        // Hue runs from 7/32 to 1 over the leaf order, skipping the yellow band below 7/32.
        // Example: 10 leaves, group of 4 after 2 grouped: (2+2)/10 = 0.4, giving 0.4*29/32 + 7/32
        // ≈ 0.58.
        float hue = (before + size / 2.0f) / tree.leafCount();
        float a32th = 1 / 32.0f;
        hue *= 1.0 - 3 * a32th;
        hue += 7 * a32th;
        return Color.getHSBColor(hue, 1.0f, 1.0f);
    }

    /* see ClusteringPanelUI */
    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    /* see ClusteringPanelUI */
    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }

    private void broadcast() { // broadcast cluster change
        ChangeEvent e = new ChangeEvent(this);
        // A set holds the listeners, so adding the same listener twice notifies it only once, and
        // the notification order is not fixed.
        for (ChangeListener l : listeners)
            l.stateChanged(e);
    }

    /* return groups, see the interface for spec Implements the interface method.*/
    public List<Set<Integer>> getGroups() {
        // This is the live list, cleared and refilled on each threshold change, not a snapshot.
        return groups;
    }

    // finds leaf containing point p
    private int findLeaf(BinaryTree<Info> t, Point p) {
        int index = -1;
        if (t == null) {
            return index;
        }
        if (t.isLeaf() && getLeafRect(t).contains(p))
            return t.value().index;
        if ((index = findLeaf(t.left(), p)) != -1)
            return index;
        if ((index = findLeaf(t.right(), p)) != -1)
            return index;
        return index;
    }

    // returns tool tip text for the leaf
    private String getSampleName(int index) {
        return samples.get(index).name();
    }

    private String getMaxSampleName() {
        String maxLengthStr = "";
        for (int i = 0; i < samples.size(); i++) {
            // On equal lengths the earlier name is kept; an empty sample list gives "".
            maxLengthStr = (maxLengthStr.length() >= samples.get(i).name().length()) ? maxLengthStr : samples.get(i).name();
        }
        return maxLengthStr;

    }

    /* * Implements the interface method.*/
    public void updateFactorView(String factor, boolean show) {
        if (show && !factors.contains(factor))
            factors.add(factor);
        else if (!show && factors.contains(factor))
            factors.remove(factor);
        // The factor track thickness must follow the factor count because xBase, and so the whole
        // tree layout, depends on it.
        factorTrackThickness = LEAF_THICKNESS * factors.size();
        repaint();
    }

    /* * Implements the interface method.*/
    public Set<String> getFactors() {
        return factorValMap.keySet();
    }

    // returns the color of the factor value of a sample, white if none is mapped
    // args: factor label, sample index
    // ret : factor value color
    private Color getColor(String factor, int sampleIndex) {
        // Only samples with a mapped value get a colour; the factor itself must have an entry in
        // colorMap.
        Color c = colorMap.get(factor).get(samples.get(sampleIndex).getFactorValue(factor));
        return (c == null) ? Color.WHITE : c;
    }

    private String getFactorValue(String factor, int sampleIndex) {
        return samples.get(sampleIndex).getFactorValue(factor);
    }

    private Rectangle findFactorRect(Point p) {
        for (Rectangle rect : rectToolTip.keySet())
            if (rect.contains(p))
                return rect;
        return null;
    }

    private String getFactorToolTip(String factor, int sampleIndex) {
        String factorValue = getFactorValue(factor, sampleIndex);
        // A missing factor value shows as an empty string after the "=".
        return factor + " = " + (factorValue == null ? "" : factorValue);
    }

    @Override
    public JComponent getClusteringUI() {
        return this;
    }
}

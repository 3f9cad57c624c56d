package legacy.bd.nexpr.ui.results;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.nexcommon.clustering.ThresholdedDendrogram;
import legacy.bd.nexcommon.ui.continuous.ColorSchemeViewElement;
import legacy.bd.nexcommon.ui.continuous.DendogramElement;
import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.HeatMap;
import legacy.bd.ui.PermutingHeatMap;
import legacy.bd.ui.continuous.AbstractLabelsElement;
import legacy.bd.ui.continuous.HeatMapViewElement;
import legacy.bd.ui.continuous.HorizontalLabelsElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewCoordinator;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewElementAdapter;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ViewElementChangedEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;
import legacy.bd.ui.continuous.tool.PanTool;
import legacy.bd.ui.continuous.tool.ToolManager;
import legacy.bd.ui.continuous.tool.ZoomTool;
import legacy.bd.util.Pair;

/**
 * A heat map with its row and column labels, optional factor color strips on the top and side,
 * and optional dendrograms of a row or column clustering. The heat map is reordered to the
 * dendrogram's leaf order; the strips, labels and dendrograms follow the heat map's zoom and pan.
 */
public class HeatMapPanel<R, C> extends JPanel {
    /**
     * These sizes are in pixels for the fixed side of each strip; the other side stretches with
     * the map.
     */
    private static final int DENDROGRAM_SIZE = 100;
    private static final int COLUMN_LABELS_HEIGHT = 100;
    private static final int ROW_LABELS_WIDTH = 150;

    private PermutingHeatMap<R, C> heatMap;
    private ColorSchemeViewElement topFactors;
    private ColorSchemeViewElement sideFactors;
    private Labeler columnLabeler;
    private Labeler rowLabeler;

    private ViewerPanel mapPanel;
    private ViewerPanel columnLabelsPanel;
    private ViewerPanel rowLabelsPanel;
    private ViewCoordinator horizontalCoordinator;
    private ViewCoordinator verticalCoordinator;
    private Action zoomAction;
    private Action panAction;

    private DendogramElement topDendrogram;
    private DendogramElement sideDendrogram;
    private RowSelectionElement selectionElement = new RowSelectionElement();

    /** Held here because labelers may keep their listeners weakly. */
    private final ChangeListener labelListener = new ChangeListener() {
        // Both label panels are repainted, since the same listener serves both labelers.
        public void stateChanged(ChangeEvent e) {
            columnLabelsPanel.hardRepaint();
            rowLabelsPanel.hardRepaint();
        }
    };

    /**
     * @param hm the heat map
     * @param topFactorsView colors of the column factors, drawn above the map, or null
     * @param sideFactorsView colors of the row factors, drawn beside the map, or null
     * @param colLabeler labels of the columns by column index
     * @param rLabeler labels of the rows by row index
     */
    public HeatMapPanel(HeatMap<R, C> hm, ColorSchemeViewElement topFactorsView, ColorSchemeViewElement sideFactorsView,
                        Labeler colLabeler, Labeler rLabeler) {
        // All reordering is done on this wrapper. Underlying indexes refer to the row and column
        // order of hm.
        heatMap = new PermutingHeatMap<R, C>(hm);
        topFactors = topFactorsView;
        sideFactors = sideFactorsView;
        columnLabeler = colLabeler;
        rowLabeler = rLabeler;

        setLayout(new GridBagLayout());
        setBackground(Color.WHITE);

        // The selection outline is in the same scene as the map, so it zooms and pans with it.
        mapPanel = new ViewerPanel(new SceneElement(new HeatMapViewElement(heatMap), selectionElement));
        mapPanel.setBackground(Color.WHITE);
        ToolManager toolManager = new ToolManager(mapPanel);
        mapPanel.addContinuousMouseListener(toolManager);
        mapPanel.setTopLayer(toolManager.painter());
        zoomAction = toolManager.addTool(new ZoomTool(mapPanel, true, true), "Zoom", ZoomTool.bothIcon, ZoomTool.bothIcon);
        panAction = toolManager.addTool(new PanTool(mapPanel.getView(), true, null, true, null), "Pan",
                                        PanTool.icon, PanTool.icon);

        // The horizontal coordinator shares only x with the map, for the column labels, top
        // factors and top dendrogram. The vertical one shares only y, for the side elements.
        horizontalCoordinator = new ViewCoordinator(mapPanel.getView(), true, false);
        verticalCoordinator = new ViewCoordinator(mapPanel.getView(), false, true);

        columnLabelsPanel = new ViewerPanel(new ColumnLabels());
        rowLabelsPanel = new ViewerPanel(new RowLabels());
        horizontalCoordinator.add(columnLabelsPanel.getView());
        verticalCoordinator.add(rowLabelsPanel.getView());
        if (columnLabeler != null) columnLabeler.addChangeListener(labelListener);
        if (rowLabeler != null) rowLabeler.addChangeListener(labelListener);

        // In the grid, the map sits at (2,2), column labels at row 3 and row labels at column 3.
        // Top factors go in row 1 and side factors in column 1; the dendrograms go in row 0 and
        // column 0.
        place(mapPanel, 2, 2, 0, 0);
        place(columnLabelsPanel, 2, 3, 0, COLUMN_LABELS_HEIGHT);
        place(rowLabelsPanel, 3, 2, ROW_LABELS_WIDTH, 0);
        if (topFactors != null) {
            ViewerPanel p = new ViewerPanel(topFactors);
            horizontalCoordinator.add(p.getView());
            place(p, 2, 1, 0, topFactors.preferredStackBound());
            followStackBound(topFactors, p, false);
        }
        if (sideFactors != null) {
            ViewerPanel p = new ViewerPanel(sideFactors);
            verticalCoordinator.add(p.getView());
            place(p, 1, 2, sideFactors.preferredStackBound(), 0);
            followStackBound(sideFactors, p, true);
        }
    }

    /**
     * A factor strip grows and shrinks with the number of factors shown.
     */
    private void followStackBound(final ColorSchemeViewElement elem, final ViewerPanel p, final boolean side) {
        elem.addViewElementListener(new ViewElementListener() {
            public void displayStateChanged(ViewElementChangedEvent ve) {
                int bound = elem.preferredStackBound();
                Dimension size = side ? new Dimension(bound, p.getPreferredSize().height)
                                      : new Dimension(p.getPreferredSize().width, bound);
                // Only a real size change revalidates, so repeated events at the same size do not
                // redo the layout.
                if (!size.equals(p.getPreferredSize())) {
                    p.setPreferredSize(size);
                    p.setMinimumSize(size);
                    revalidate();
                }
            }
        });
    }

    /**
     * Adds a component to the grid; a zero width or height lets it stretch that way.
     */
    private void place(ViewerPanel p, int x, int y, int width, int height) {
        p.setBackground(Color.WHITE);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.fill = GridBagConstraints.BOTH;
        // A stretching direction gets weight 1, a preferred size of 300 and a minimum of 10. For
        // example, place(p, 2, 3, 0, 100) gives a preferred size of 300x100 and a minimum of
        // 10x100.
        gbc.weightx = width == 0 ? 1 : 0;
        gbc.weighty = height == 0 ? 1 : 0;
        p.setPreferredSize(new Dimension(width == 0 ? 300 : width, height == 0 ? 300 : height));
        p.setMinimumSize(new Dimension(width == 0 ? 10 : width, height == 0 ? 10 : height));
        add(p, gbc);
    }

    public Action zoomAction() {
        return zoomAction;
    }

    public Action panAction() {
        return panAction;
    }

    /**
     * Marks the given rows, by index in the heat map given to the constructor.
     */
    public void setUnderlyingRowSelection(Set<Integer> rows) {
        // The rows are mapped to the current display order, so the outline stays on the same data
        // rows after reordering.
        selectionElement.setRows(heatMap.underlyingToTopLevelRows(rows));
    }

    /**
     * Shows the column dendrogram above the map and orders the columns as its leaves; with
     * adjustable, dragging on the dendrogram moves its cut point.
     */
    @SuppressWarnings("unchecked")
    public void setColumnClustering(ThresholdedDendrogram dend, boolean adjustable) {
        // Columns are reordered before the top factors are reset, so the strip follows the new
        // column order.
        heatMap.setColumns(dend.dendrogram().getOrder());
        if (topFactors != null) topFactors.setElements(heatMap.columnHeaders());
        topDendrogram = new DendogramElement(dend, false);
        ViewerPanel p = dendrogramPanel(topDendrogram, dend, adjustable, false);
        horizontalCoordinator.add(p.getView());
        place(p, 2, 0, 0, DENDROGRAM_SIZE);
        revalidate();
    }

    /**
     * Shows the row dendrogram beside the map and orders the rows as its leaves; with adjustable,
     * dragging on the dendrogram moves its cut point.
     */
    @SuppressWarnings("unchecked")
    public void setRowClustering(ThresholdedDendrogram dend, boolean adjustable) {
        // Rows are reordered before the side factors are reset, so the strip follows the new row
        // order.
        heatMap.setRows(dend.dendrogram().getOrder());
        if (sideFactors != null) sideFactors.setElements(heatMap.rowHeaders());
        sideDendrogram = new DendogramElement(dend, true);
        ViewerPanel p = dendrogramPanel(sideDendrogram, dend, adjustable, true);
        verticalCoordinator.add(p.getView());
        place(p, 0, 2, DENDROGRAM_SIZE, 0);
        revalidate();
    }

    /**
     * The tree grows away from the map, at minus the merge distance; the level tool works on that
     * coordinate and moves the cut point.
     */
    private ViewerPanel dendrogramPanel(final DendogramElement elem, final ThresholdedDendrogram dend,
                                        boolean adjustable, boolean horizontal) {
        final ViewerPanel p = new ViewerPanel(elem);
        dend.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                p.hardRepaint();
                mapPanel.repaint();
            }
        });
        if (adjustable) {
            // The level holds the negated cut point, because the tree is drawn at minus the merge
            // distance; a cut point of 2.5 becomes a level of -2.5.
            final DoubleModel level = new DoubleModel(-dend.cutPoint().getValue());
            level.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // A level dragged above zero, past the leaves, gives a threshold of 0.
                    elem.setCutThreshold(Math.max(0, -level.getValue()));
                }
            });
            LevelTool tool = new LevelTool(level, horizontal);
            p.addContinuousMouseListener(tool);
            p.setTopLayer(tool.painter());
            p.setCursor(tool.getCursor());
        }
        return p;
    }

    public List<Pair<Set<Integer>, Color>> getTopClusters() {
        // This returns an empty list, not null, until a column clustering is set.
        return topDendrogram == null ? Collections.<Pair<Set<Integer>, Color>>emptyList() : topDendrogram.getClusters();
    }

    public List<Pair<Set<Integer>, Color>> getSideClusters() {
        return sideDendrogram == null ? Collections.<Pair<Set<Integer>, Color>>emptyList() : sideDendrogram.getClusters();
    }

    public ThresholdedDendrogram sideDendrogram() {
        // This is null until a row clustering is set.
        return sideDendrogram == null ? null : sideDendrogram.dendrogram();
    }

    /**
     * Column labels under the map, in the map's current column order.
     */
    private class ColumnLabels extends HorizontalLabelsElement {
        protected int itemCount() {
            return heatMap.columns();
        }

        protected String getItem(int index) {
            // The index is the displayed position, while the labeler takes the index in the heat
            // map given to the constructor.
            int ind = heatMap.underlyingColInd(index);
            return columnLabeler != null ? columnLabeler.getLabel(ind) : String.valueOf(heatMap.column(index));
        }
    }

    /**
     * Row labels beside the map, one per unit of height, in the map's current row order.
     */
    private class RowLabels extends AbstractLabelsElement {
        protected int itemCount() {
            return heatMap.rows();
        }

        protected String getItem(int index) {
            int ind = heatMap.underlyingRowInd(index);
            return rowLabeler != null ? rowLabeler.getLabel(ind) : String.valueOf(heatMap.row(index));
        }

        public Rectangle2D boundingBox() {
            // The box is one unit wide with one unit per row, so row i spans y from i to i+1.
            return new Rectangle2D.Double(0, 0, 1, itemCount());
        }

        public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
            Rectangle2D globalRect = getGlobalRect(viewRegion, global2view);
            Font f = getFont(Math.abs(global2view.getScaleY()));
            // No font fits rows this thin, so nothing is drawn.
            if (f == null) return;
            float offset = offset(f, g);
            // Only the visible rows are drawn, clamped to the range 0 to itemCount.
            int start = Math.max(0, (int) Math.floor(globalRect.getMinY()));
            int end = Math.min(itemCount(), (int) Math.ceil(globalRect.getMaxY()));
            g.setColor(Color.BLACK);
            g.setFont(f);
            for (int i = start; i < end; i++) {
                // The text is placed at the middle of the row, y = i + 0.5, and shifted by the
                // font offset.
                Point2D base = global2view.transform(new Point2D.Double(0, i + 0.5), null);
                g.drawString(getItem(i), viewRegion.x + 4.0f, (float) base.getY() + offset);
            }
        }

        public String toolTip(ContinuousMouseEvent e) {
            // y is in row units; outside the rows there is no tooltip.
            int ind = (int) Math.floor(e.getY());
            return 0 <= ind && ind < itemCount() ? getItem(ind) : null;
        }
    }

    /**
     * Outlines the selected rows of the map.
     */
    private class RowSelectionElement extends ViewElementAdapter<ViewElement> {
        private Set<Integer> rows = new HashSet<Integer>();

        void setRows(Set<Integer> selected) {
            // Null clears the selection.
            rows = selected == null ? new HashSet<Integer>() : selected;
            broadcast(false);
        }

        public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
            if (rows.isEmpty()) return;
            // Drawing on a copy keeps the color change from affecting later elements.
            Graphics2D gr = (Graphics2D) g.create();
            gr.setColor(Color.WHITE);
            List<Integer> sorted = new ArrayList<Integer>(rows);
            Collections.sort(sorted);
            for (int r : sorted) {
                // The outline spans every column of row r in map units before it is transformed to
                // the view.
                Rectangle2D cell = new Rectangle2D.Double(0, r, heatMap.columns(), 1);
                gr.draw(global2view.createTransformedShape(cell).getBounds2D());
            }
            gr.dispose();
        }
    }
}

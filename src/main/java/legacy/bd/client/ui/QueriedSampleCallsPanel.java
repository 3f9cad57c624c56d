/*
 * Shows the call regions that a query on one chromosome returned for each sample, as a table whose
 * last column draws each sample's regions as bars against one shared, zoomable interval, with a
 * chromosome ideogram below that controls the interval. The constructor orders samples by id,
 * finds the lowest start and highest end over all calls, wraps each sample's array in a
 * CallRegionList and builds the interval model. Every change to the ideogram view writes the new
 * interval into the model, refreshes the status labels and redraws all rows. Clicks on the bar
 * column move the ideogram view, which closes the loop. setFriendSorter keeps the sort order in
 * step with another table.
 */
package legacy.bd.client.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.CallRegionList;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;
import legacy.bd.nexus.ui.sampledrilldown.HorizontalChromIdeogramZoomTool;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.tool.ZoomTool;
import legacy.bd.ui.table.CopyingEditor;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.ui.util.DoubleClickMouseListener;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;

public class QueriedSampleCallsPanel extends JPanel {
    /**
     * The empty last header belongs to column 5, the bar column that BarRenderer draws.
     */
    private static final String[] colNames = new String[]{"Id", "Regions", "Length", "Classification", "Notes", ""};

    /**
     * Lowest start (even index) and highest end (odd index) over every sample's call array; both
     * stay at their infinities when there are no call values.
     */
    double resLow;
    private double resHigh;

    private final String[] sampleIds;
    private final CallRegionList[] allRegions;
    private final Color color;
    private final ContinuousIntervalModel intervalModel;
    private final ChromosomeRegion queryRegion;

    // GUI members
    private JXTable table;
    private HorizontalChromIdeogramZoomTool ideogram;
    /**
     * Both maps are keyed by the full sample id, not by the short id shown in column 0.
     */
    private Map<String,String> sampleClassificationMap;
    private Map<String,String> sampleNotesMap;

    private HorizontalLabelValues bottomLvs;

    /**
     * Parallel to sampleIds: the text after the last underscore, or the whole id when there is
     * none (lastIndexOf gives -1, so substring(0)); for example "run_S12" becomes "S12".
     */
    private String[] shortIds;
    TableSorter sorter;

    public QueriedSampleCallsPanel(String callType, ChromosomeRegion queryRegion, Map<String, double[]> calls, final Map<String,String> sampleClassificationMap, Map<String,String> sampleNotesMap) {
        // Loss is red; gain is green when the GreenGain system property is set to anything,
        // otherwise blue; loh uses the homozygous color; any other type is gray. All checks ignore
        // case.
        color = "loss".equalsIgnoreCase(callType) ? Color.RED : ("gain".equalsIgnoreCase(callType) ? System.getProperty("GreenGain") != null ? Color.GREEN : Color.BLUE : ("loh".equalsIgnoreCase(callType) ? UIConstants.HOMOZYGOUS_COLOR : Color.GRAY));
        this.queryRegion = queryRegion;
        sampleIds = new String[calls.keySet().size()];
        double[][] allCalls = new double[calls.keySet().size()][];
        int ind = 0;
        // The TreeMap makes the initial row order the natural order of the full ids, and the
        // shared index ind keeps sampleIds, shortIds and allCalls aligned row by row.
        TreeMap<String, double[]> sorted = new TreeMap<String,double[]>(calls);
        shortIds = new String[calls.size()];
        for (Map.Entry<String, double[]> entry : sorted.entrySet()) {
            sampleIds[ind] = entry.getKey();
            int sepIndex = sampleIds[ind].lastIndexOf('_');
            shortIds[ind] = sampleIds[ind].substring(sepIndex + 1);
            allCalls[ind++] = entry.getValue();
        }
        resLow = Double.POSITIVE_INFINITY;
        resHigh = Double.NEGATIVE_INFINITY;
        // Arrays alternate start and end; for example A {100,200,500,600} and B {50,300} give
        // resLow 50 and resHigh 600.
        for(int smpInd = 0; smpInd < allCalls.length; smpInd++) {
            double[] forSample = allCalls[smpInd];
            for (int i = 0; i < forSample.length; i++) {
                if (i % 2 == 0) {
                    if (resLow > forSample[i]) resLow = forSample[i];
                } else {
                    if (resHigh < forSample[i]) resHigh = forSample[i];
                }
            }
        }
        allRegions = new CallRegionList[allCalls.length];
        for(int i = 0; i < allCalls.length; i++) allRegions[i] = new CallRegionList(queryRegion.chromName(), allCalls[i]);
        // The model is built from 0, the results range and the chromosome's maxEnd; rescale treats
        // getMin and getMax as the outer limits of zooming.
        int chrSize = ChromosomeRegion.getInfo(queryRegion.chromosome()).maxEnd;
        intervalModel = new ContinuousIntervalModel(0.0, resLow, resHigh, chrSize);
        this.sampleClassificationMap = sampleClassificationMap;
        this.sampleNotesMap = sampleNotesMap;
        // Runs last because the components read intervalModel, queryRegion and both maps.
        initComponents();
    }

    /**
     * The link works both ways: a new order in either sorter is applied to the other as its
     * external order. It needs sorter, so it only works after construction.
     */
    public void setFriendSorter(final TableSorter friendSorter) {
        friendSorter.addSortOrderChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                sorter.setExternalOrder(friendSorter.getCurrentOrder());
            }
        });
        sorter.addSortOrderChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                friendSorter.setExternalOrder(sorter.getCurrentOrder());
            }
        });

    }

    private void initComponents()  {
        setLayout(new MigLayout());
        sorter = new TableSorter(new Model());
        table = new JXTable(sorter) {
            @Override
            public String getToolTipText(MouseEvent me) {
                // The tooltip shows the hovered cell's value as text, or an empty string for a
                // null value; outside any cell it returns null.
                int col = getColumnModel().getColumnIndexAtX(me.getX());
                int row = rowAtPoint(me.getPoint());
                if (row >= 0 && col >= 0) {
                    Object retval = getValueAt(row, col);
                    return retval != null ? retval.toString() : "".intern();
                }
                return null;
            }
        };
        // JXTable's own sorting is off; sorting comes from the TableSorter bound to the header on
        // the next line.
        table.setSortable(false);
        sorter.setTableHeader(table.getTableHeader());

        table.getColumn(5).setCellRenderer(new BarRenderer());
        table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
        table.setFillsViewportHeight(true);
        table.setPreferredScrollableViewportSize(new Dimension(10000,10000));
        table.getColumn(0).setPreferredWidth(50);
        table.getColumn(1).setPreferredWidth(200);
        table.getColumn(2).setPreferredWidth(200);
        table.getColumn(3).setPreferredWidth(200);
        table.getColumn(4).setPreferredWidth(200);
        table.getColumn(5).setPreferredWidth(500);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        // A left click zooms in around the clicked point, a single right click zooms out, and a
        // double right click shows the full range; rescale ignores clicks outside the bar column.
        table.addMouseListener(new DoubleClickMouseListener() {
            public void singleClicked(MouseEvent me) {
                rescale(me, false);
            }
            public void doubleClicked(MouseEvent me) {
                rescale(me, true);
            }
        });
        table.setDefaultEditor(String.class, new CopyingEditor());
        table.addMouseMotionListener(new MouseMotionListener() {
            public void mouseDragged(MouseEvent e) {}

            public void mouseMoved(MouseEvent e) {
                int columnInd = table.columnAtPoint(e.getPoint());
                // The model index is checked, so the zoom cursor follows the bar column even after
                // columns are moved.
                if (table.rowAtPoint(e.getPoint()) >= 0 && columnInd >= 0 && table.getColumn(columnInd).getModelIndex() == 5) {
                    table.setCursor(ZoomTool.cursor);
                } else {
                    table.setCursor(Cursor.getDefaultCursor());
                }
            }
        });
        // With no horizontal scrollbar the bar column's width follows the panel, and rescale
        // relies on that width to map pixels to positions.
        add(new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),"growx,wrap");

        ideogram = new HorizontalChromIdeogramZoomTool(40);
        ValuedRegionListBuilder<Integer> builder = ValuedRegionLists.create(0);
        ChromosomeInfo info = Organism.current().getChromosome(queryRegion.chromosome());
        CalledChromosomeElement chromEl = new CalledChromosomeElement(info, builder.extract(), true, true) {
            @Override
            public Rectangle2D boundingBox() {
                Rectangle2D fromSuper = super.boundingBox();
                double y1 = fromSuper.getMinY();
                double y2 = fromSuper.getMaxY();
                // Keeps the element's vertical extent but stretches it across the model's full
                // min..max range, so the ideogram can scroll over that whole span.
                fromSuper.setFrameFromDiagonal(intervalModel.getMin(), y1, intervalModel.getMax(), y2);
                return fromSuper;
            }
        };
        ideogram.setScene(chromEl);
        ideogram.getView().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                Rectangle2D idRect = ideogram.getView().globalRect();
                // Stores the visible x range in the shared model before the labels and the bar
                // rows, which read it, are refreshed.
                intervalModel.setInterval(idRect.getX(), idRect.getX() + idRect.getWidth());
                updateZoomStatus();
                ((AbstractTableModel) table.getModel()).fireTableDataChanged();
            }
        });
        add(ideogram,"growx,wrap");

        bottomLvs = new HorizontalLabelValues(new String[]{"Query:", "Results range:", "View:"});
        add(bottomLvs, "growx,wrap");

        // Sets the starting view to the model's low..high interval.
        ideogram.getView().setGlobalXRange(intervalModel.getLow(), intervalModel.getHigh());
        updateZoomStatus();
    }

    private void updateZoomStatus() {
        bottomLvs.setText(0, queryRegion.toString());
        bottomLvs.setText(1, new ChromosomeRegion(queryRegion.chromosome(), resLow, resHigh).toString());
        bottomLvs.setText(2, new ChromosomeRegion(queryRegion.chromosome(), intervalModel.getLow(), intervalModel.getHigh()).toString());
    }


    private void rescale(MouseEvent me, boolean doubleClick) {
        int columnInd = table.columnAtPoint(me.getPoint());
        if (table.rowAtPoint(me.getPoint()) >= 0 && columnInd >= 0 && table.getColumn(columnInd).getModelIndex() == 5) {
            int col5Pos = me.getX();
            // Subtracts the widths of the columns to the left, which turns the table x into an x
            // inside the bar cell.
            for (int i = 0; i < columnInd; i++) {
                col5Pos -= table.getColumn(i).getWidth();
            }
            System.err.println(col5Pos);
            if (col5Pos > 0) {
                int col3Size = table.getColumn(columnInd).getWidth();
                double viewWidth = intervalModel.getHigh() - intervalModel.getLow() + 1.0d;
                // Pixel to position: with low 1000 and high 1999, viewWidth is 1000; in a 500 px
                // cell a click at 250 gives 1500.
                double contPos = viewWidth / ((double) col3Size) * ((double) col5Pos) + intervalModel.getLow();
                double newHalfWidth = 0;
                if (UIUtil.isRightClick(me)) {
                    if (doubleClick) {
                        ideogram.getView().setGlobalXRange(intervalModel.getMin(), intervalModel.getMax());
                        return;
                    } else {
                        // A single right click makes the half-width the whole current width, so
                        // 1000 becomes about 500..2500, clamped to min..max. It has no effect once
                        // the full range is shown.
                        if (viewWidth < intervalModel.getMax() - intervalModel.getMin()) newHalfWidth = viewWidth;
                    }
                } else {
                    // A left click halves the view around the click: a half-width of 250 gives
                    // 1250..1750. It has no effect once the view is 40 or narrower.
                    if (viewWidth > 40.0d) newHalfWidth = viewWidth / 4.0d;
                }
                if (newHalfWidth != 0.0d) {
                    ideogram.getView().setGlobalXRange(Math.max(contPos - newHalfWidth, intervalModel.getMin()), Math.min(intervalModel.getMax(), contPos + newHalfWidth));
                }
            }
        }
    }

    /**
     * Reads the outer class's parallel arrays and maps directly; the row index is a model row,
     * mapped through the TableSorter.
     */
    private class Model extends AbstractTableModel {

        public int getRowCount() {
            return sampleIds.length;
        }

        public int getColumnCount() {
            return 6;
        }

        public String getColumnName(int col) {
            return colNames[col];
        }

        public boolean isCellEditable(int row, int col) {
            // Only column 1 is editable; its class is String, so the CopyingEditor registered for
            // String edits it.
            return col == 1;
        }

        public Class getColumnClass(int col) {
            switch(col) {
                case 0:
                    return String.class;
                case 1:
                    return String.class;
                case 2:
                    return Integer.class;
                case 3:
                case 4:
                    return String.class;
                default:
                    return CallRegionList.class;
            }
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            double[] calls = allRegions[rowIndex].startsAndEnds; // For convenience only
            switch(columnIndex) {
                case 0:
                    return shortIds[rowIndex];
                case 1:
                    return allRegions[rowIndex];
                case 2:
                    double len = 0;
                    // Sums end minus start over each pair, then truncates to int;
                    // {100,200,500,600} gives 200.
                    for(int i = 0; i < calls.length; i += 2) len += calls[i + 1] - calls[i];
                    return (int) len;
                case 3:
                    return sampleClassificationMap.get(sampleIds[rowIndex]);
                case 4:
                    return sampleNotesMap.get(sampleIds[rowIndex]);
            }
            // Column 5, and any index not handled above, returns the region list that BarRenderer
            // casts.
            return allRegions[rowIndex];
        }
    }

    /**
     * One instance draws every bar cell. Each getTableCellRendererComponent call stores that row's
     * array, which the paint that follows then uses.
     */
    private class BarRenderer extends JPanel implements TableCellRenderer {

        private double[] calls;

        private BarRenderer() {
            setBackground(Color.WHITE);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            calls = ((CallRegionList) value).startsAndEnds;
            return this;
        }

        @Override
        public void paintComponent(Graphics gr) {
            super.paintComponent(gr);
            Dimension dim = getSize();
            double low = intervalModel.getLow();
            double high = intervalModel.getHigh();
            // Pixels per position across the current view; with low 0, high 1000 and a 500 px cell
            // the scale is 0.5.
            double scale = dim.width / (high - low);
            Color oldColor = gr.getColor();
            gr.setColor(new Color(200, 200, 200));
            // The query region is shaded light gray behind the bars and may fall partly or fully
            // outside the cell.
            int qStart = (int) ((queryRegion.start() - low) * scale);
            int qEnd = (int) ((queryRegion.end() - low) * scale);
            gr.fillRect(qStart, 0, qEnd - qStart + 1, dim.height);
            gr.setColor(color);
            for (int i = 0; i < calls.length; i+=2) {
                double start = calls[i];
                double end = calls[i+1];
                int viewStart = (int) ((start - low) * scale);
                int viewEnd = (int) ((end - low) * scale);
                // Bars leave 2 px above and below, and the +1 draws even a zero-length call 1 px
                // wide; at scale 0.5 a call from 200 to 300 covers x 100 to 150.
                gr.fillRect(viewStart, 2, viewEnd - viewStart + 1, dim.height - 4);
            }
            gr.setColor(oldColor);
        }
    }
}

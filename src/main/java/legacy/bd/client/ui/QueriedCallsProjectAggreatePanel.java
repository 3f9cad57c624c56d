/*
 * Lists call aggregates one row each, sorted by id, and draws each one's call frequency as shaded
 * bars along a chromosome interval that all rows share, with an ideogram zoom tool and three
 * status labels underneath. The ideogram view holds the visible range: clicks on the bar column
 * work out a new range and pass it to the ideogram, whose change listener copies it into
 * intervalModel, refreshes the labels and repaints the table. The renderer and the tooltip both
 * turn pixel x into a chromosome position through intervalModel's low and high. setFriendSorter
 * copies sort order between this table and another in both directions.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.CallAggregate;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;
import legacy.bd.nexus.ui.sampledrilldown.HorizontalChromIdeogramZoomTool;
import legacy.bd.ui.Formatter;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.tool.ZoomTool;
import legacy.bd.ui.table.TableSorter;
import legacy.bd.ui.util.DoubleClickMouseListener;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;

public class QueriedCallsProjectAggreatePanel extends JPanel {

    /**
     * Smallest first position and largest last position over all aggregates. Both stay infinite
     * when the list is empty.
     */
    double resLow,resHigh;
    private final List<CallAggregate> aggregates;
    private final ContinuousIntervalModel intervalModel;
    private final boolean gain;
    private final ChromosomeRegion queryRegion;
    private JXTable table;
    private HorizontalChromIdeogramZoomTool ideogram;
    /**
     * Model index of the bar column. Checks compare against getModelIndex, so they still hold if
     * the view reorders columns.
     */
    private static int AGGR_COL=1;

    /**
     * Index 0 is white and 1..64 are ever darker shades. The renderer picks one by the fraction of
     * samples called.
     */
    private Color[] colors;

    private HorizontalLabelValues bottomLvs;

    private TableSorter sorter;


    public QueriedCallsProjectAggreatePanel(String callType, ChromosomeRegion queryRegion, final List<CallAggregate> aggregates) {
        this.gain=callType.equalsIgnoreCase("gain");
        this.queryRegion=queryRegion;
        this.aggregates=aggregates;
        // The caller's own list is sorted in place, since aggregates keeps the same reference.
        Collections.sort(aggregates, new Comparator<CallAggregate>() {

            @Override public int compare(CallAggregate o1, CallAggregate o2) {
                return o1.id.compareToIgnoreCase(o2.id);
            }
        });
        resLow   = Double.POSITIVE_INFINITY;
        resHigh  = Double.NEGATIVE_INFINITY;
        // Reads positions[0] and the last position of each aggregate, so every positions array
        // needs at least one entry.
        for(CallAggregate aggr  : aggregates) {
            if (resLow >aggr.positions[0]) {
                resLow=aggr.positions[0];
            }
            if (resHigh < aggr.positions[aggr.positions.length-1]) {
                resHigh=aggr.positions[aggr.positions.length-1];
            }
        }
        int chrSize = ChromosomeRegion.getInfo(queryRegion.chromosome()).maxEnd;
        intervalModel=new ContinuousIntervalModel(0,resLow, resHigh, chrSize);
        colors=new Color[65];
        boolean greenGain=System.getProperty("GreenGain")!=null;
        colors[0]=Color.WHITE;
        // bright falls by 2 per step, from 253 at i=1 to 127 at i=64. Gain is blue, or green when
        // the GreenGain system property is set, "loh" is yellow and anything else is red.
        for(int i=1;i<colors.length;i++) {
            int bright=255-2*i;
            colors[i]= callType.equals("gain") ? (greenGain?new Color(0, bright, 0):new Color(0, 0, bright)):(callType.equals("loh")?new Color(bright, bright, 0):new Color(bright, 0, 0));
        }
        initComponents();
    }

    /**
     * Zooms around the clicked point of the bar column. Left click halves the visible width, right
     * click doubles it, and a right double click resets to the full min..max.
     */
    private void rescale(MouseEvent me,boolean doubleClick) {
        int columnInd = table.columnAtPoint(me.getPoint());
        if (table.rowAtPoint(me.getPoint())>=0 && columnInd>=0 && table.getColumn(columnInd).getModelIndex()==AGGR_COL) {
            int scalaabeColPos=me.getX();
            // Subtracts the widths of the view columns to the left, leaving x relative to the bar
            // column.
            for(int i=0;i<columnInd;i++) {
                scalaabeColPos-=table.getColumn(i).getWidth();
            }
            System.err.println(scalaabeColPos);
            if (scalaabeColPos>0) {
                int scalableColSize=table.getColumn(columnInd).getWidth();
                double viewWidth=intervalModel.getHigh()-intervalModel.getLow()+1;
                // Example: column 800 px wide, view 1000..80999 gives viewWidth 80000, so a click
                // at 200 px maps to 80000/800*200+1000 = 21000.
                double contPos=viewWidth/scalableColSize*scalaabeColPos + intervalModel.getLow();
                double newHalfWidth=0;
                if (UIUtil.isRightClick(me)) {
                    if (doubleClick) {
                        ideogram.getView().setGlobalXRange(intervalModel.getMin(), intervalModel.getMax());
                        return;
                    }
                    // Zooming out is allowed only while the view is narrower than the full range.
                    // A half width of viewWidth doubles the span around the click.
                    if (viewWidth<intervalModel.getMax()-intervalModel.getMin()) {
                        newHalfWidth=viewWidth;
                    }
                }
                else {
                    // Zooming in stops once the view is 40 units wide or less.
                    if (viewWidth>40) {
                        newHalfWidth=viewWidth/4;
                    }
                }
                if (newHalfWidth!=0) {
                    // Clamped to min..max. The ideogram's change listener then applies the range
                    // to intervalModel and the table.
                    ideogram.getView().setGlobalXRange(Math.max(contPos-newHalfWidth, intervalModel.getMin()), Math.min(intervalModel.getMax(),contPos+newHalfWidth)) ;
                }
            }
        }
    }

    private void updateZoomStatus() {
        bottomLvs.setText(0,queryRegion.toString());
        bottomLvs.setText(1,new ChromosomeRegion(queryRegion.chromosome(),resLow,resHigh).toString());
        bottomLvs.setText(2,new ChromosomeRegion(queryRegion.chromosome(),intervalModel.getLow(), intervalModel.getHigh()).toString());


    }

    private void initComponents() {
        setLayout(new MigLayout());

        sorter=new TableSorter(new Model());
        sorter.setColumnComparator(Object.class,TableSorter.NULL_COMPARATOR);

        table=new JXTable(sorter) {
            @Override
            public String getToolTipText(MouseEvent me) {
                // Non-bar columns show their cell text. Over the bar column the tooltip shows the
                // position under the mouse and the called percentage there.
                int col = getColumnModel().getColumnIndexAtX(me.getX());
                int row=rowAtPoint(me.getPoint());
                if (row>=0 && col >=0) {
                    TableColumn tc=table.getColumn(col);
                    if (tc.getModelIndex()!=AGGR_COL) {
                        return getValueAt(row,col).toString();
                    }
                    int scalableColPos=me.getX();
                    for(int i=0;i<col;i++) {
                        scalableColPos-=table.getColumn(i).getWidth();
                    }
                    double relPos=(double)scalableColPos/tc.getWidth();
                    double modelPos=relPos*(intervalModel.getHigh()-intervalModel.getLow())+intervalModel.getLow();
                    CallAggregate aggr=(CallAggregate)getValueAt(row,col);
                    StringBuilder sb=new StringBuilder(Formatter.nf.format(Math.round(modelPos)));
                    // On a miss binarySearch returns -(insertion point)-1, so -ind-2 is the
                    // segment starting at or before modelPos. Example: positions {100,200,300} and
                    // modelPos 250 give -3, then ind 1, so values[1] is shown. Before the first
                    // position ind becomes -1 and no percentage is added.
                    int ind=Arrays.binarySearch(aggr.positions,modelPos);
                    if (ind<0) {
                            ind=-ind-2;
                    }
                    if (ind>=0 && ind<aggr.values.length) {
                        sb.append("=");
                        // Percentage of samples with a call: 10 of 40 samples gives 25 %.
                        sb.append(Formatter.nf.format(100*aggr.values[ind]/aggr.sampleCnt));
                        sb.append(" %");
                        return sb.toString();
                    }
                }
                return null;
            }
        };
        table.setSortable(false);
        sorter.setTableHeader(table.getTableHeader());
        table.getColumn(1).setCellRenderer (new IntensityBarRenderer());
        table.setAutoResizeMode(JXTable.AUTO_RESIZE_NEXT_COLUMN);
        table.setFillsViewportHeight(true);
        table.setPreferredScrollableViewportSize(new Dimension(10000, 10000));
        table.getColumn(0).setPreferredWidth(200);
        table.getColumn(1).setPreferredWidth(800);
        table.addMouseListener(new DoubleClickMouseListener() {
            @Override
            public void singleClicked(MouseEvent me) {
                rescale(me,false);
            }
            @Override
            public void doubleClicked(MouseEvent me) {
                rescale(me,true);
            }
        });
        table.addMouseMotionListener(new MouseMotionListener() {

            @Override
            public void mouseDragged(MouseEvent e) {
            }

            @Override
            public void mouseMoved(MouseEvent me) {
                int columnInd = table.columnAtPoint(me.getPoint());
                if (table.rowAtPoint(me.getPoint())>=0 && columnInd>=0 && table.getColumn(columnInd).getModelIndex()==AGGR_COL) {
                    table.setCursor(ZoomTool.cursor);
                }
                else {
                    table.setCursor(Cursor.getDefaultCursor());
                }
            }
        });
        // With no horizontal scrollbar the bar column follows the panel width, so the pixel
        // mapping always spans the whole view.
        add(new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),"growx,wrap");
        ideogram=new HorizontalChromIdeogramZoomTool(40);
        ValuedRegionListBuilder<Integer> builder= ValuedRegionLists.create(0);
        ChromosomeInfo info=Organism.current().getChromosome(queryRegion.chromosome());
        // Built on an empty region list, so the ideogram shows the chromosome without calls. The
        // boundingBox override widens its x extent to intervalModel's min..max, so the ideogram
        // zoom limits match the table's.
        CalledChromosomeElement chromEl=new CalledChromosomeElement(info, builder.extract(), true, true) {
            public Rectangle2D boundingBox(){
                Rectangle2D fromSuper=super.boundingBox();
                double y1=fromSuper.getMinY(), y2=fromSuper.getMaxY();
                fromSuper.setFrameFromDiagonal(intervalModel.getMin(), y1, intervalModel.getMax(), y2);
                return fromSuper;
            }
        };
        ideogram.setScene(chromEl);
        ideogram.getView().addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                // Copies the ideogram's visible x range into intervalModel before repainting,
                // because the renderer and tooltips read it from there.
                Rectangle2D idRect=ideogram.getView().globalRect();
                intervalModel.setInterval(idRect.getX(), idRect.getX()+idRect.getWidth());
                updateZoomStatus();
                ((AbstractTableModel)table.getModel()).fireTableDataChanged();


            }
        });
        add(ideogram,"growx,wrap");
        bottomLvs=new HorizontalLabelValues(new String[]{"Query:","Results range:","View:"});
        add(bottomLvs,"growx,wrap");

        // Starts the view at intervalModel's low..high. The labels are also filled directly, so
        // they show even if no change event fires.
        ideogram.getView().setGlobalXRange(intervalModel.getLow(), intervalModel.getHigh());
        updateZoomStatus();
    }

    /**
     * Links this sorter with another. A sort-order change on either side is pushed to the other as
     * its external order.
     */
    public void setFriendSorter(final TableSorter friendSorter) {
        friendSorter.addSortOrderChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                sorter.setExternalOrder(friendSorter.getCurrentOrder());

            }
        });
        sorter.addSortOrderChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                friendSorter.setExternalOrder(sorter.getCurrentOrder());

            }
        });
    }

    /**
     * Column 0 holds the aggregate id, and column 1 holds the whole CallAggregate for the renderer
     * and the tooltip.
     */
    private class Model extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return aggregates.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int col) {
            if (col==0) {
                return "Project";
            }
            return "Aggregate";
        }

        @Override
        public Class getColumnClass(int col) {
            switch (col) {
            case 0:
                return String.class;
            default:
                return Object.class;
            }
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            CallAggregate aggr=aggregates.get(rowIndex);
            switch (columnIndex) {
            case 0:
                return aggr.id;
            default:
                return aggr;
            }
        }

    }

    /**
     * One instance serves every row: getTableCellRendererComponent stores the row's aggregate and
     * paintComponent draws it.
     */
    private class IntensityBarRenderer extends JPanel  implements TableCellRenderer {

        private CallAggregate aggr;


        {
            setBackground(Color.WHITE);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value, boolean isSelected, boolean hasFocus, int row,
                                                       int column) {
            aggr=(CallAggregate)value;
             return this;
        }

        public void paintComponent(Graphics gr) {
            super.paintComponent(gr);
            Dimension dim=getSize();
            double low=intervalModel.getLow();
            double high=intervalModel.getHigh();
            double scale=(double)(dim.width)/(high-low);
            Color oldColor=gr.getColor();


            gr.setColor(new Color(200, 200, 200));
            // Grey band marking the query region, drawn under the call bars.
            int qStart=(int)((queryRegion.start()-low)*scale);
            int qEnd  =(int)((queryRegion.end()-low)*scale)  ;

            gr.fillRect(qStart,0,qEnd-qStart+1,dim.height);

            // Segment i runs from positions[i] to positions[i+1] with value values[i]. The last
            // position only closes the final segment.
            for(int i=0;i<aggr.positions.length-1;i++) {

                double current= aggr.positions[i];
                double next   = aggr.positions[i+1];
                int viewStart=(int)((current-low)*scale);
                int viewEnd=(int)((next-low)*scale);
                int val=aggr.values[i];
                if (val!=0) {
                    // Shade index is val*64/sampleCnt: 10 of 40 samples gives 16, all samples
                    // gives 64, the darkest. val must not exceed sampleCnt to stay within the 65
                    // colors. Bars are inset 2 px top and bottom so the query band shows at the
                    // edges.
                    gr.setColor(colors[val*64/aggr.sampleCnt]);
                    gr.fillRect(viewStart,2,viewEnd-viewStart+1,dim.height-4);
                }
            }
            gr.setColor(oldColor);
        }


    }

}

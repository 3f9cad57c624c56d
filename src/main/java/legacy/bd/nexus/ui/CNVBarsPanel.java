/*
 * Shows a panel for a set of CNV annotation rows: a compact table whose last column draws each
 * row's region as a bar, an ideogram below it that sets the visible genomic window, and a status
 * line. The constructor finds the source columns by name and computes the overall start-to-end
 * extent of all rows, which seeds the shared interval model. Moving the ideogram view, whether by
 * dragging or by clicking in the bar column through rescale, updates that interval model. The
 * table is then refreshed so every bar is repainted against the new window.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexus.data.CnvAnnotTableModel;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;
import legacy.bd.nexus.ui.sampledrilldown.HorizontalChromIdeogramZoomTool;
import legacy.bd.nexus.ui.vis.CNVElement;
import legacy.bd.ui.Formatter;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.util.DoubleClickMouseListener;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;

public class CNVBarsPanel extends JPanel {
	
	/**
	 * Column headers of the derived table, in model order; index 4 is the bar column, whose header
	 * is empty.
	 */
	private static String[] TITLES = new String[] { "VariationID", CnvAnnotTableModel.GAIN, CnvAnnotTableModel.LOSS, "TGLI", "" };
	
	private TableModel valuesModel;
	private CnvBarsTableModel tableModel;
	
	/**
	 * Shared by the ideogram listener, rescale, the status label and BarRenderer: its min/max is
	 * the data extent and its low/high is the window currently shown.
	 */
	private final ContinuousIntervalModel intervalModel;
	private final ChromosomeRegion queryRegion;
	private final ChromosomeRegion directOverlap;
	
	private HorizontalChromIdeogramZoomTool ideogram;
	JXTable table;
	private JLabel statusLabel;
	
	private double min;
	private double max;
	
	private int variationIDInd;
	private int startInd;
	private int endInd;
	private int gainInd;
	private int lossInd;
	private int totalInd;
	private int cnvInd;
	
	/**
	 * Model index of the bar column, used to detect tooltip and click targets even if columns are
	 * moved.
	 */
	private int barsColumnIndex = 4;
	
	public CNVBarsPanel(JXTable table, ChromosomeRegion[] regions) {
		this.valuesModel = table.getModel();
		this.queryRegion = regions[0];
		this.directOverlap = regions[1];
		// Source model indexes are looked up by column name, so the passed table must contain all
		// seven named columns.
		this.variationIDInd = table.getColumnExt("VariationID").getModelIndex();
		this.startInd = table.getColumnExt("Start").getModelIndex();
		this.endInd = table.getColumnExt("End").getModelIndex();
		this.gainInd = table.getColumnExt(CnvAnnotTableModel.GAIN).getModelIndex();
		this.lossInd = table.getColumnExt(CnvAnnotTableModel.LOSS).getModelIndex();
		this.totalInd = table.getColumnExt("TotalGainLossInv").getModelIndex();
		this.cnvInd = table.getColumnExt("CNV").getModelIndex();
		
		min = Double.POSITIVE_INFINITY;
		max = 0.0d;
		
		double dval;
		// Scans every row so min is the smallest start and max the largest end; rows [100,500] and
		// [300,900] give min 100 and max 900.
		for (int i = 0; i < valuesModel.getRowCount(); i++){
			dval = (Long) valuesModel.getValueAt(i, startInd);
			if (dval < min) {
				min = dval;
			}
			dval = (Long) valuesModel.getValueAt(i, endInd);
			if (dval > max) {
				max = dval;
			}
		}
		
		this.intervalModel = new ContinuousIntervalModel(min, min, max, max);

		// Forwards any change in the source model to the derived model; tableModel is only
		// assigned inside initComponents, so this relies on that having run before the source
		// fires.
		valuesModel.addTableModelListener(new TableModelListener() {

			@Override
			public void tableChanged(TableModelEvent e) {
				tableModel.fireTableDataChanged();
			}
			
		});
		
		
		initComponents();
		
	}

	private void initComponents() {
		MigLayout layout = new MigLayout();
		setLayout(layout);
		
		// The tooltip over a bar cell is the CNVRegion text, such as "event:start-end"; other
		// columns show none, and demo mode always shows "DEMO".
		table = new JXTable(tableModel = new CnvBarsTableModel()) {
			
			public String getToolTipText(MouseEvent me) {
				if (CapabilityManager.isDemo()) {
					return "DEMO";
				}
				int col = getColumnModel().getColumnIndexAtX(me.getX());
				int row = rowAtPoint(me.getPoint());
				if (row >= 0 && table.getColumnExt(col).getModelIndex() == barsColumnIndex) {
					return table.getValueAt(row, col).toString();
				}
				else return null;
			}
		};
		
		table.setSortable(false);
		// Only the bar column gets the custom renderer; columns 1 to 3 are capped at 40 px so the
		// bars get most of the width.
		table.getColumn(barsColumnIndex).setCellRenderer(new BarRenderer());		
		table.getColumnExt(0).setMaxWidth(128);
		table.getColumnExt(0).setMinWidth(100);
		for (int i = 1; i < barsColumnIndex; i++) {
			table.getColumnExt(i).setMaxWidth(40);
		}
		
		table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
		table.setFillsViewportHeight(true);
		table.setPreferredScrollableViewportSize(new Dimension(10000, 10000));

		// A single click zooms once and a double click runs rescale with doubleClick set, which
		// only changes behaviour for the right button.
		table.addMouseListener(new DoubleClickMouseListener() {
			
			public void singleClicked(MouseEvent me) {
				rescale(me, false);
			}
			
			public void doubleClicked(MouseEvent me) {
				rescale(me, true);
			}
		});
		
		this.add(new JScrollPane(table,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED ,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), "growx,wrap");
		
		ideogram = new HorizontalChromIdeogramZoomTool(32);
		
		// the contents of the ideogram will just be an invisible rectangle
		// whose dimensions span the given chromosome allowing the user to
		// drag the view rect.
		
		ValuedRegionListBuilder<Integer> builder = ValuedRegionLists.create(0);

		final ChromosomeInfo info = Organism.current().getChromosome(queryRegion.chromosome());

	    CalledChromosomeElement chromEl = new CalledChromosomeElement(info, builder.extract(), true, true) {
	    	public Rectangle2D boundingBox() {
	    		Rectangle2D fromSuper = super.boundingBox();
	    		double y1 = fromSuper.getMinY();
	    		double y2 = fromSuper.getMaxY();
	    		fromSuper.setFrameFromDiagonal( 0, y1, info.size, y2);
	    		return fromSuper;
	    	}
	    };
		ideogram.setScene(chromEl);
		// The ideogram starts framed on the data extent rather than the whole chromosome.
		ideogram.getView().setGlobalXRange(min, max);
		ideogram.disableTool();
		
		// This listener is the only place intervalModel's window changes: it copies the ideogram's
		// global x-range into it, refreshes the label, and fires a data change so every bar
		// repaints.
		ideogram.getView().addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				Rectangle2D idRect = ideogram.getView().globalRect();
				intervalModel.setInterval(idRect.getX(), idRect.getX() + idRect.getWidth());
				updateStatusLabel();
				((AbstractTableModel) table.getModel()).fireTableDataChanged();
			}
		});
		
		this.add(ideogram, "growx,wrap");
		
		statusLabel = new JLabel();
		this.add(statusLabel, "growx,wrap");
		
		updateStatusLabel();
	}
	
	public JXTable getTable() {
		return table;
	}
	
	/**
	 * Converts a click in the bar column into a genomic position and sets a new ideogram range
	 * around it; the ideogram listener then propagates it.
	 */
	private void rescale(MouseEvent me, boolean doubleClick) {
		int columnInd = table.columnAtPoint(me.getPoint());
		
		if (table.rowAtPoint(me.getPoint()) < 0 ||
				columnInd < 0 ||
				table.getColumn(columnInd).getModelIndex() != barsColumnIndex) { 
			return;
		}
		
		int barColPos = me.getX();
		// Subtracts the widths of all columns left of the clicked one, leaving the x offset inside
		// the bar column.
		for (int i = 0; i < columnInd; i++) {
			barColPos -= table.getColumn(i).getWidth();
		}
		System.err.println(barColPos);
		// should be a positive position withing bar column
		if (barColPos > 0) {
			int barColSize = table.getColumn(columnInd).getWidth();
			
			double viewWidth = intervalModel.getHigh() -
				intervalModel.getLow() + 1;
			double scaleFactor = viewWidth / barColSize;
			// Maps pixel to position linearly: low 1000, high 1999 (width 1000) and a 200 px
			// column give 5 per pixel, so x = 50 becomes 1250.
			double contPos = scaleFactor * barColPos + intervalModel.getLow();
			
			double newHalfWidth = 0;
			
			if (UIUtil.isRightClick(me)) {
				// A right double click resets the view to the full data extent.
				if (doubleClick) {
					ideogram.getView().setGlobalXRange(intervalModel.getMin(),
							intervalModel.getMax());
					return;
				}
				
				
				// A right single click uses a half width equal to the current width, doubling the
				// window, but only while the window is narrower than the full extent.
				if (viewWidth < intervalModel.getMax() - intervalModel.getMin()) {
					newHalfWidth = viewWidth;
				}
			}
			else {
				// A left click quarters the width as the half width, halving the window around the
				// click: width 1000 at 1250 gives 1000 to 1500; windows of 40 or less no longer
				// zoom in.
				if (viewWidth > 40) {
					newHalfWidth = viewWidth / 4;
				}
			}
			
			if (newHalfWidth != 0) {
				// Both ends are clamped to the data extent, so a window near an edge comes out
				// narrower than requested.
				ideogram.getView().setGlobalXRange(
					Math.max(contPos - newHalfWidth, intervalModel.getMin()),
					Math.min(intervalModel.getMax(), contPos + newHalfWidth)
				);
			}
		}						
		
	}
	
	private void updateStatusLabel() {
		String sep = "        ";
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("Range: ");
		// The "Range" part shows the full data extent and "View" the current window, both rounded
		// to whole positions.
		sb.append(Formatter.nf.format(Math.round(intervalModel.getMin())));
		sb.append(" - ");
		sb.append(Formatter.nf.format(Math.round(intervalModel.getMax())));
		sb.append(sep).append(sep);
		
		sb.append("View: ");
		sb.append(Formatter.nf.format(Math.round(intervalModel.getLow())));
		sb.append(" - ");
		sb.append(Formatter.nf.format(Math.round(intervalModel.getHigh())));
		
		statusLabel.setText(sb.toString());
		
	}
	
	/**
	 * Five-column view over the source model: columns 0 to 3 pass through values, and column 4
	 * builds a CNVRegion per row.
	 */
	private class CnvBarsTableModel extends AbstractTableModel {
		
		public int getRowCount() {
			return valuesModel.getRowCount();
		}

		public int getColumnCount() {
			return TITLES.length;
		}
		
		public String getColumnName(int col) {
			return TITLES[col];
		}

		public Class getColumnClass(int columnIndex) {
			switch (columnIndex) {
			case 0: return String.class;
			case 1:
			case 2:
			case 3: return Integer.class;
			case 4:
			default: return String.class;
			}
		}

		public Object getValueAt(int rowIndex, int columnIndex) {

			String cnvCallType;
			long modelStart, modelEnd;

			switch (columnIndex) {
			case 0:
				return valuesModel.getValueAt(rowIndex, variationIDInd);
			case 1:
				return valuesModel.getValueAt(rowIndex, gainInd);
			case 2:
				return valuesModel.getValueAt(rowIndex, lossInd);
			case 3:
				return valuesModel.getValueAt(rowIndex, totalInd);
			case 4: default:
				cnvCallType = (String) valuesModel.getValueAt(rowIndex, cnvInd);
				// Start and End must hold Long values and CNV a String in the source model, or
				// these casts fail.
				modelStart = (Long) valuesModel.getValueAt(rowIndex, startInd);
				modelEnd = (Long) valuesModel.getValueAt(rowIndex, endInd);
				return new CNVRegion(cnvCallType, modelStart, modelEnd);
			}
		}
	}

	/**
	 * One panel instance serves every bar cell: getTableCellRendererComponent stores the row's
	 * region and Swing paints it right away.
	 */
	private class BarRenderer extends JPanel implements TableCellRenderer {
		
		private CNVRegion region;

		private BarRenderer() {
			this.setBackground(Color.WHITE);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			region = (CNVRegion) value;
			return this;
		}

		public void paintComponent(Graphics gr) {

			super.paintComponent(gr);
			
			Dimension dim = getSize();
			double low = intervalModel.getLow();
			double high = intervalModel.getHigh();
			// Pixels per genomic unit for the current window; positions outside it map off the
			// panel and are clipped.
			double scale = dim.width / (high - low);
			
			Color oldColor = gr.getColor();
			
			// DIRECT		
			gr.setColor(new Color(230,230,230));
			int dirStart = (int) ((directOverlap.start() - low) * scale);
			int dirEnd = (int) ((directOverlap.end() - low) * scale);
			
			// Layers are painted in order, direct overlap (lightest), then query region, then the
			// CNV bar, so later layers cover earlier ones.
			gr.fillRect(dirStart, 0, dirEnd - dirStart + 1, dim.height);
			
			// QUERY
			gr.setColor(new Color(200,200,200));
			int qStart = (int) ((queryRegion.start() - low) * scale);
			int qEnd = (int) ((queryRegion.end() - low) * scale);
			
			gr.fillRect(qStart, 0, qEnd - qStart + 1 , dim.height);
			gr.setColor(CNVElement.getColor(region.event));
			
			int viewStart = (int) ((region.start - low) * scale);
			int viewEnd = (int) ((region.end - low) * scale);
			
			// The CNV bar fills the middle half of the cell height; a 20 px cell gives a 10 px bar
			// from y 5.
			int gap = dim.height/4;
			
			gr.fillRect(viewStart, gap, viewEnd - viewStart + 1, dim.height - 2*gap);
			
			gr.setColor(oldColor);
		}
	}
	
	/**
	 * Immutable value for one bar cell, holding the call type and its start and end positions.
	 */
	private class CNVRegion {
		
		private final String event;
		private final long start;
		private final long end;
		
		private CNVRegion(String ev, long s, long e) {
			this.event = ev;
			this.start = s;
			this.end = e;
		}
		
		public String toString() {
			StringBuilder sb = new StringBuilder(event);
			sb.append(":");
			sb.append(Formatter.nf.format(start));
			sb.append("-");
			sb.append(Formatter.nf.format(end));
			return sb.toString();
		}
		
	}
}

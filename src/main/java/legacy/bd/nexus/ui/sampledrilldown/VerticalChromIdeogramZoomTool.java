/*
 * Shows a CalledChromosomeElement under a zoom rectangle, with the selected region held as
 * low/high in a ContinuousIntervalModel whose global range is the chromosome length.
 * HorizontalOrVerticalRegionTool receives the mouse events and edits that interval. Each interval
 * change is forwarded to listeners registered through getView() and triggers a repaint. getView()
 * returns a wrapper whose x extent is the interval itself, so callers that read or set the view
 * move the zoom region. ZoomRectanglePainter redraws the interval in view coordinates on every
 * paint.
 */
package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.nexus.ui.HorizontalOrVerticalRegionTool;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.WrappedSettableView;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;

public class VerticalChromIdeogramZoomTool extends ViewerPanel {

	/* The line "stroke" used to draw the zoom indicator rectangle. */
	private final Stroke stroke = new BasicStroke(3.5f, BasicStroke.CAP_BUTT,
			BasicStroke.JOIN_ROUND);

	private final ContinuousIntervalModel interval;
	private final HorizontalOrVerticalRegionTool regionTool;
	/**
	 * Guard: while the change listener forwards an event, further interval changes made by those
	 * listeners are not forwarded again.
	 */
	private boolean shouldUpdate = true;
	private WrappedSettableView wrappedView;
	private int widthPixels;
	
	/**
	 * Filled through the wrapped view's addChangeListener, which skips duplicates.
	 */
	private final ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();
	private CalledChromosomeElement calledChromElement;

	/**
	 * @return a ContinuousIntervalModel with the current model.
	 *         The from and to are the zoom/pan region drawn on the chrom ideogram. The
	 *         global min/max is the chromosome.
	 */
	public ContinuousIntervalModel getInterval() {
		return interval;
	}

	/**
	 * Preferred height comes from the maximum size so only the width is fixed;
	 * ZoomRectanglePainter also sizes the rectangle from widthPixels.
	 */
	public void setWidth(int w) {
		widthPixels = w;
		this.setMinimumSize(new Dimension(widthPixels, getMinimumSize().height));
		this.setPreferredSize(new Dimension(widthPixels, getMaximumSize().height));
	}

	@Override
	public void setBackground(Color color) {
		// regionTool is assigned only in the constructor body, so a call made before that point
		// sees null.
		if (regionTool != null) {
			regionTool.setWindowColor(color);
		}
		super.setBackground(color);
	}

	/**
	 * Constructor - Creates a panel that shows a small ideogram image of a chromosome, with a rectangle
	 * drawn over it indicating a region of the chromosome.  Allows users to pan or zoom by moving or
	 * resizing the region appropriately.
	 * 
	 * @param width the panel width in pixels
	 */
	public VerticalChromIdeogramZoomTool(int width) {

		super(new EmptyViewElement());

		widthPixels = width;

		interval = new ContinuousIntervalModel();
		regionTool = new HorizontalOrVerticalRegionTool(this,
				interval, Color.WHITE, true);
		regionTool.setLimit(-10, 0);
		this.addContinuousMouseListener(regionTool);

		// Events whose source is not a SettableView are replaced by one whose source is
		// wrappedView, so listeners always get a view as source; the finally block repaints and
		// clears the guard even if a listener throws.
		interval.addChangeListener(e -> {
			if (shouldUpdate) {
				try {
					shouldUpdate = false;
					if (e.getSource() == null || !(e.getSource() instanceof SettableView)) {
						e = new ChangeEvent(wrappedView);
					}
					for (ChangeListener list : listeners) {
						list.stateChanged(e);
					}
				} finally {
					repaint();
					shouldUpdate = true;
				}
			}
		});

		// This goes through the overridden getView(), whose setGlobalYRange sets the underlying
		// view's x range; it also creates wrappedView, which the change listener uses as event
		// source. setScene instead calls super.getView() and sets the underlying y range directly.
		getView().setGlobalYRange(-1,2);  
		setBackground(Color.white);
		Color translucentMint = new Color(122, 219, 212, 230);

		/** The foreground is the zoom rectangle color. */
		setForeground(translucentMint);
		this.setMinimumSize(new Dimension(widthPixels, getMinimumSize().height));
		this.setPreferredSize(new Dimension(widthPixels, getMaximumSize().height));		
	}

	/** Sets the scene to the given CalledChromosomeElement. */
	public void setScene(CalledChromosomeElement calledChrom) {
		SceneElement combined = new SceneElement(calledChrom, regionTool.painter(), new ZoomRectanglePainter());
		calledChromElement = calledChrom;
		super.setScene(combined);
		int chromSize = calledChrom.info().size;
		interval.setState(0, 0, chromSize, chromSize);
		super.getView().setGlobalYRange(0,chromSize);
	}

	/**
	 * Does nothing when the same element is passed again, so start and end are then ignored and
	 * the current region stays.
	 */
	public void setScene(CalledChromosomeElement calledChrom, double start, double end)
	{ 
		if (calledChromElement != calledChrom)
		{
			SceneElement combined = new SceneElement(calledChrom, regionTool.painter(), new ZoomRectanglePainter());
			calledChromElement = calledChrom;
			super.setScene(combined);
			int chromSize = calledChrom.info().size;
			interval.setState(0,  start,  end,  chromSize);
			super.getView().setGlobalYRange(0,chromSize);
		}
	}


	/**
	 * Created once and reused, so the same object is both the view callers hold and the source of
	 * forwarded change events.
	 */
	public SettableView getView() {
		if (wrappedView == null) {
			wrappedView = new WrappedSettableView() {
				@Override
				protected SettableView underlying() {
					return VerticalChromIdeogramZoomTool.super.getView();
				}

				@Override
				public void addChangeListener(ChangeListener listener) {
					if (!listeners.contains(listener))
						listeners.add(listener);
				}

				@Override
				public void removeChangeListener(ChangeListener listener) {
					listeners.remove(listener);
				}

				// Only x and width are used; the rectangle's y and height are ignored.
				@Override
				public void setGlobalRect(Rectangle2D rect) {
					// The interval width equals the width of the given rectangle.
					interval.setInterval(rect.getX(), rect.getX() + rect.getWidth());
				}

				@Override
				public Rectangle2D globalRect() {
					// E.g. an interval of 1000 to 5000 yields x 1000 and width 4000, with y and
					// height from the underlying view.
					Rectangle2D ur = super.globalRect();
					return new Rectangle2D.Double(interval.getLow(),
							ur.getY(),
							interval.getHigh()- interval.getLow(),
							ur.getHeight());
				}

				@Override
				public void setGlobalXRange(double low, double high) {
					interval.setInterval(low, high);
				}


				// Sends the y range to the underlying view's x range.
				public void setGlobalYRange(double low, double high)
				{
					underlying().setGlobalXRange(low,  high);
				}			
			};
		}
		return wrappedView;
	}

	/**
	 * Draws the rectangle indicating the current zoom region
	 */
	private class ZoomRectanglePainter implements ViewElement {

		@Override
		public Rectangle2D boundingBox() {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		@Override
		public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
			Color fg = g.getColor();
			g.setColor(getForeground());
			final Stroke prevStroke = g.getStroke();
			final RenderingHints hints = g.getRenderingHints();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setStroke(stroke);
			double lowy = global2view.getScaleY() * interval.getLow() + global2view.getTranslateY();
			double highy = global2view.getScaleY() * interval.getHigh()+ global2view.getTranslateY();
			int gap = widthPixels / 4;
			int width = widthPixels - 2 * gap;
			g.drawRect(gap, (int)lowy, width, (int)(highy - lowy - 1));
			g.drawLine(gap, (int)lowy + 10, gap + width, (int)lowy + 10);
			g.drawLine(gap, (int)highy - 10, gap + width, (int)highy - 10);
			g.setColor(fg);
			g.setStroke(prevStroke);
			g.setRenderingHints(hints);
		}

		@Override
		public void addViewElementListener(ViewElementListener avp) {
		}

		@Override
		public void removeViewElementListener(ViewElementListener avp) {
		}

		@Override
		public String toolTip(ContinuousMouseEvent e) {
			return null;
		}
	}
}

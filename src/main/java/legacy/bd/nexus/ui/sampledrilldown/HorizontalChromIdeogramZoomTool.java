/*
 * Couples a ContinuousIntervalModel to the panel. The region tool edits the interval from mouse
 * input, and the wrapped view's range setters edit it from code. Each interval change is passed to
 * the listeners registered on the wrapped view, and the panel then repaints. The shouldUpdate flag
 * drops changes raised while those listeners run, so a listener that sets the range again does not
 * recurse. The underlying view keeps the whole chromosome in range, and only the rectangle moves.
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

/**
 * The mirror of VerticalChromIdeogramZoomTool: a horizontal chromosome ideogram with a rectangle
 * over it marking the viewed region, which the user can move or resize to pan or zoom.
 */
public class HorizontalChromIdeogramZoomTool extends ViewerPanel {

	/* The line "stroke" used to draw the zoom indicator rectangle. */
	private final Stroke stroke = new BasicStroke(3.5f, BasicStroke.CAP_BUTT,
			BasicStroke.JOIN_ROUND);

	/**
	 * The selected x range in global coordinates. The region tool and the wrapped view write it,
	 * and the painter and globalRect read it.
	 */
	private final ContinuousIntervalModel interval;
	private final HorizontalOrVerticalRegionTool regionTool;
	private boolean shouldUpdate = true;
	private WrappedSettableView wrappedView;
	private int heightPixels;
	
	/**
	 * Listeners registered through the wrapped view are kept here, not on the underlying view, so
	 * they hear interval changes.
	 */
	private final ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();

	@Override
	public void setBackground(Color color) {
		// regionTool is still null if this runs before the constructor has assigned it, as it can
		// from the superclass constructor.
		if (regionTool != null) {
			regionTool.setWindowColor(color);
		}
		super.setBackground(color);
	}

	/**
	 * @param height the panel height in pixels
	 */
	public HorizontalChromIdeogramZoomTool(int height) {

		super(new EmptyViewElement());

		heightPixels = height;

		interval = new ContinuousIntervalModel();
		regionTool = new HorizontalOrVerticalRegionTool(this,
				interval, Color.WHITE, false);
		regionTool.setLimit(-10, 0);
		this.addContinuousMouseListener(regionTool);

		interval.addChangeListener(e -> {
			if (shouldUpdate) {
				try {
					shouldUpdate = false;
					// Events from sources other than a SettableView, such as the interval model,
					// are re-issued with the wrapped view as source so listeners always see a
					// view.
					if (e.getSource() == null || !(e.getSource() instanceof SettableView)) {
						e = new ChangeEvent(wrappedView);
					}
					// Iterates over a copy, so a listener may add or remove listeners while being
					// notified.
					for (ChangeListener list : new ArrayList<ChangeListener>(listeners)) {
						list.stateChanged(e);
					}
				} finally {
					repaint();
					shouldUpdate = true;
				}
			}
		});

		// Creates wrappedView before any interval change can fire, so re-issued events never carry
		// a null source.
		getView();
		super.getView().setGlobalYRange(-1, 2);
		setBackground(Color.white);
		Color translucentMint = new Color(122, 219, 212, 230);

		/** The foreground is the zoom rectangle color. */
		setForeground(translucentMint);
		this.setMinimumSize(new Dimension(getMinimumSize().width, heightPixels));
		this.setPreferredSize(new Dimension(getPreferredSize().width, heightPixels));		
	}

	/** Sets the scene to the given CalledChromosomeElement, the whole chromosome selected. */
	public void setScene(CalledChromosomeElement calledChrom) {
		SceneElement combined = new SceneElement(calledChrom, regionTool.painter(), new ZoomRectanglePainter());
		super.setScene(combined);
		Rectangle2D box = calledChrom.boundingBox();
		// The interval starts as the whole bounding box, so the rectangle first covers the entire
		// chromosome. The element must have a non-null bounding box.
		interval.setState(box.getMinX(), box.getMinX(), box.getMaxX(), box.getMaxX());
		super.getView().setGlobalXRange(box.getMinX(), box.getMaxX());
	}

	/**
	 * Stops the user from dragging the region; it still follows setGlobalXRange.
	 */
	public void disableTool() {
		removeContinuousMouseListener(regionTool);
	}

	/**
	 * Created lazily. Its range setters move only the interval, while reads of the Y extent and
	 * everything not overridden go to the panel's own view.
	 */
	public SettableView getView() {
		if (wrappedView == null) {
			wrappedView = new WrappedSettableView() {
				@Override
				protected SettableView underlying() {
					return HorizontalChromIdeogramZoomTool.super.getView();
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

				@Override
				public void setGlobalRect(Rectangle2D rect) {
					// Only the x extent of rect is used; its y extent is ignored.
					interval.setInterval(rect.getMinX(), rect.getMaxX());
				}

				@Override
				public Rectangle2D globalRect() {
					// The X extent reported is the selected interval, the Y extent the underlying
					// view's.
					Rectangle2D ur = super.globalRect();
					return new Rectangle2D.Double(interval.getLow(),
							ur.getY(),
							interval.getHigh() - interval.getLow(),
							ur.getHeight());
				}

				@Override
				public void setGlobalXRange(double low, double high) {
					interval.setInterval(low, high);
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
			// Interval ends go to pixels through the scale and translation terms only.
			double lowx = global2view.getScaleX() * interval.getLow() + global2view.getTranslateX();
			double highx = global2view.getScaleX() * interval.getHigh() + global2view.getTranslateX();
			// A quarter of the panel height is left empty above and below the rectangle.
			int gap = heightPixels / 4;
			int height = heightPixels - 2 * gap;
			g.drawRect((int)lowx, gap, (int)(highx - lowx - 1), height);
			g.drawLine((int)lowx + 10, gap, (int)lowx + 10, gap + height);
			g.drawLine((int)highx - 10, gap, (int)highx - 10, gap + height);
			// Restores the colour, stroke and rendering hints so the elements painted after this
			// one are unaffected.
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

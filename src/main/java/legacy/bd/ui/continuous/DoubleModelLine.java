package legacy.bd.ui.continuous;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.ui.DoubleModel;

/**
 * Draw a line (horizontal or vertical) representing the value of a DoubleModel in global coordinates.
 * This class listens to the DoubleModel and updates the view (ViewElementListener.broadcast) whenever the
 * value in the DoubleModel changes.
 *
 *
 */
public class DoubleModelLine extends ViewElementAdapter
{

	/**
	 * Constant to indicate that the direction of the marking line is horizontal.
	 */
	public static final boolean HORIZONTAL = true;

	/**
	 * Constant to indicate that the direction of the marking line is vertical.
	 */
	public static final boolean VERTICAL = false;

	private final DoubleModel model;
	private final double s0;
	private final double s1;
	private final Color color;
	private final Stroke stroke;
	private final boolean isInfinite;
	private final boolean direction;
	/* For horizontal lines the rescale is a multiplier for the value in the DoubleModel.
	For vertical lines, the rescale is ignored.*/
	private final double scale;

	/**
	 * Mark a line across the whole view in the global coordinate system.
	 *
	 * @param dmodel the model that controls the position of the marker line.
	 * @param c      the color to draw the marker.
	 */
	public DoubleModelLine(DoubleModel dmodel, Color c, boolean orientation)
	{
		// The infinite flag makes paint replace the s0 and s1 ends with the view region's edges,
		// so the infinite ends are never drawn as they are.
		this(dmodel, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, c, orientation, true, 1.0);
	}

	public DoubleModelLine(DoubleModel dmodel, Color c, boolean orientation, double rescale)
	{
		this(dmodel, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, c, orientation, true, rescale);
	}

	/**
	 * Mark a horizontal or a vertical line segment in the global coordinate system, positioned by the DoubleModel.
	 *
	 * @param dmodel      the model that controls the position of the marker line.
	 * @param yv0         the location of one end of the marker along the direction of the line.
	 * @param yv1         the location of the opposite end of the marker along the direction of the line.
	 * @param c           the color to draw the marker.
	 * @param orientation HORIZONTAL or VERTICAL.
	 */
	public DoubleModelLine(DoubleModel dmodel, double yv0, double yv1, Color c, boolean orientation)
	{
		this(dmodel, yv0, yv1, c, orientation, false, 1.0);
	}

	private DoubleModelLine(DoubleModel dmodel, double sv0, double sv1, Color c, boolean orientation, boolean isInf, double rescale)
	{
		isInfinite = isInf;
		direction = orientation;
		model = dmodel;
		s0 = sv0;
		s1 = sv1;
		color = c;
		scale = rescale;
		// This one-pixel stroke is always used, whatever stroke the Graphics2D had; paint restores
		// the old stroke afterwards.
		stroke = new BasicStroke(1);

		// The line repaints whenever the DoubleModel changes. The listener is never removed, so
		// the model keeps this element reachable.
		model.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ce)
			{
				broadcast(true);
			}
		});
	}

	@Override
	public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion)
	{
		GeneralPath p;
		if (direction)
			p = getHorizontalLine(global2view, viewRegion);
		else
			p = getVerticalLine(global2view, viewRegion);

		g.setColor(color);
		final Stroke oldStroke = g.getStroke();
		g.setStroke(stroke);
		g.draw(p);
		// The previous stroke is restored so later elements do not inherit the one-pixel stroke.
		// The color is left changed.
		g.setStroke(oldStroke);
	}

	private GeneralPath getHorizontalLine(AffineTransform global2view, Rectangle viewRegion)
	{
		// Only horizontal lines apply the scale. With a scale of 2 and a model value of 3, the
		// line sits at global y = 6.
		double y = scale * model.getValue();
		Point2D p0 = new Point2D.Double(s0, y);
		Point2D p1 = new Point2D.Double(s1, y);

		Point2D v0 = global2view.transform(p0, null);
		Point2D v1 = global2view.transform(p1, null);
		if (isInfinite)
		{
			v0 = new Point2D.Double(viewRegion.getMinX(), v0.getY());
			// Both view ends use v0's y, so the line stays exactly horizontal across the view
			// region.
			v1 = new Point2D.Double(viewRegion.getMaxX(), v0.getY());
		}

		GeneralPath p = new GeneralPath();
		// Rounding to whole pixels keeps the line on a single pixel row or column.
		p.moveTo(Math.round((float) v0.getX()), Math.round((float) v0.getY()));
		p.lineTo(Math.round((float) v1.getX()), Math.round((float) v1.getY()));
		return p;
	}

	private GeneralPath getVerticalLine(AffineTransform global2view, Rectangle viewRegion)
	{
		// Vertical lines use the raw model value, with no scale.
		double x = model.getValue();
		Point2D p0 = new Point2D.Double(x, s0);
		Point2D p1 = new Point2D.Double(x, s1);

		Point2D v0 = global2view.transform(p0, null);
		Point2D v1 = global2view.transform(p1, null);
		if (isInfinite)
		{
			v0 = new Point2D.Double(v0.getX(), viewRegion.getMinY());
			v1 = new Point2D.Double(v1.getX(), viewRegion.getMaxY());
		}
		GeneralPath p = new GeneralPath();

		p.moveTo(Math.round((float) v0.getX()), Math.round((float) v0.getY()));
		p.lineTo(Math.round((float) v1.getX()), Math.round((float) v1.getY()));
		return p;
	}
}

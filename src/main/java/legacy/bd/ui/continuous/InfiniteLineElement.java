package legacy.bd.ui.continuous;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Arrays;

public class InfiniteLineElement extends ViewElementAdapter
{
	public static final int SOLID = 0;
	public static final int DASH_1_1 = 1;
	public static final int DASH_5_5 = 2;
	private static final Stroke dash_1_1 = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1, new float[] {1, 1}, 0);
	public static final Stroke DASH_STROKE_5_5 = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1, new float[] {5, 5}, 0);
	private static final Stroke solid = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);

	private Stroke stroke;
	private Point2D.Double p0;
	private Point2D.Double p1;
	Color color;

	/**
	 * Construct an infinite line. Paint the line in the color c. The points (x0, y0) and (x1, y1) determine the slope of the line. As long as those two points
	 * are not the same, the line will have a well-defined slope. Infinite vertical lines may be drawn with x0=x1 as long as y0 != y1.
	 */
	public InfiniteLineElement(double x0, double y0, double x1, double y1, Color c)
	{
		// With no style given, lines are drawn dashed 1-1, not solid.
		this(x0, y0, x1, y1, c, DASH_1_1);
	}

	/**
	 * Construct an infinite line. Paint the line in the color c. The points (x0, y0) and (x1, y1) determine the slope of the line. As long as those two points
	 * are not the same, the line will have a well-defined slope. Infinite vertical lines may be drawn with x0=x1 as long as y0 != y1.
	 *
	 * @param style
	 *         SOLID, DASH_1_1, or DASH_5_5
	 */
	public InfiniteLineElement(double x0, double y0, double x1, double y1, Color c, int style)
	{
		// Two equal points define no direction, so they are rejected.
		if (x0 == x1 && y0 == y1)
			throw new IllegalArgumentException();

		p0 = new Point2D.Double(x0, y0);
		p1 = new Point2D.Double(x1, y1);
		color = c;
		// Any style other than DASH_1_1 or DASH_5_5 falls back to solid.
		stroke = (style == DASH_1_1) ? dash_1_1 : ((style == DASH_5_5) ? DASH_STROKE_5_5 : solid);
	}

	@Override
	public void paint(Graphics2D g, AffineTransform g2d, Rectangle viewRegion, Rectangle updateRegion)
	{
		Point2D v0 = g2d.transform(p0, null); // The x,y corresponding to p0 in the view.
		Point2D v1 = g2d.transform(p1, null); // The view pixel corresponding to p1.

		double dx = v1.getX() - v0.getX();
		double dy = v1.getY() - v0.getY();

		// A transform that collapses both points onto one pixel gives no direction, so nothing is
		// drawn.
		if (dx == 0 && dy == 0)
			return;

		double x0, y0, x1, y1;

		if (dx == 0)
		{ // This is a vertical infinite line. The x value for the line in the view is x0 = x1 = v0.getX()
			// Use the top and bottom of the update region.
			x0 = v0.getX();
			y0 = updateRegion.y;
			x1 = x0;
			y1 = updateRegion.y + updateRegion.height;
		}
		else if (dy == 0)
		{ // This is a horizontal infinite line. The y value for the line in the view is y0 = y1 = v0.getY()
			// Use the left and right of the update region.
			x0 = updateRegion.x;
			y0 = v0.getY();
			x1 = updateRegion.x + updateRegion.width;
			y1 = v0.getY();
		}
		else
		{
			/* Find the line parameters t at which the line p(t) = v0 + t*(dx,dy) crosses each of the four edges of the update region.
           After sorting, the middle two values give the segment of the line that lies within the region. */

			double[] ts = new double[4];
			ts[0] = (updateRegion.x - v0.getX()) / dx;
			ts[1] = (updateRegion.y - v0.getY()) / dy;
			ts[2] = (updateRegion.x + updateRegion.width - v0.getX()) / dx;
			ts[3] = (updateRegion.y + updateRegion.height - v0.getY()) / dy;

			// The two crossings with the vertical edges and the two with the horizontal edges are
			// sorted; the middle two bound the segment inside the region. If the line misses the
			// region, that segment lies outside and is clipped away.
			Arrays.sort(ts);

			x0 = v0.getX() + ts[1] * dx;
			y0 = v0.getY() + ts[1] * dy;
			x1 = v0.getX() + ts[2] * dx;
			y1 = v0.getY() + ts[2] * dy;
		}

		GeneralPath p = new GeneralPath();

		/* Round to whole pixels so that straight lines are drawn on a single pixel row or column. */
		p.moveTo(Math.round((float) x0), Math.round((float) y0));
		p.lineTo(Math.round((float) x1), Math.round((float) y1));

		g.setColor(color);
		final Stroke oldStroke = g.getStroke(); // save the old stroke
		g.setStroke(stroke); // set the stroke for this particular element
		g.draw(p);
		g.setStroke(oldStroke); // reset the graphics context to have the old stroke.
	}
}

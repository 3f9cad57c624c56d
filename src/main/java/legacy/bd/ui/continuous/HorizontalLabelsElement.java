/*
 * Draws one label per item along a horizontal axis, each turned a quarter turn and centred on its
 * unit-wide column in global coordinates. The tooltip gives the label of the item under the mouse.
 */
package legacy.bd.ui.continuous;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

public abstract class HorizontalLabelsElement extends AbstractLabelsElement
{

	public Rectangle2D boundingBox()
	{
		return new Rectangle2D.Double(0, 0, itemCount(), 1);
	}

	public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion)
	{
		final Rectangle2D globalRect = getGlobalRect(viewRegion, global2view);
		final double size = global2view.getScaleX(); // scale the font by the width of one bar, not the height.
		final Font f = getFont(size);
		// When getFont gives null at this scale, nothing is drawn.
		if (f == null)
			return;
		final float offset = offset(f, g);

		// Only the columns that overlap the visible global x range are drawn. For example, x from
		// 2.3 to 5.1 gives items 2 through 5, clamped to 0 and itemCount.
		final int start = Math.max(0, (int) Math.floor(globalRect.getMinX()));
		final int end = Math.min(itemCount(), (int) Math.ceil(globalRect.getMaxX()));
		g.setColor(Color.BLACK);
		g.setFont(f);

		/* Transform the graphics context to draw vertical labels on the axis. */
		final AffineTransform oldTrans = g.getTransform();
		AffineTransform t = g.getTransform();
		// Under this rotation, drawing point (u, v) lands on view point (-v, u). So the string
		// below starts 4 pixels below base and offset pixels to its left.
		t.concatenate(AffineTransform.getRotateInstance(Math.PI / 2.0));
		g.setTransform(t);

		for (int i = start; i < end; i++)
		{
			// The point i + 0.5 is the centre of item i's column.
			final Point2D base = global2view.transform(new Point2D.Float(i + 0.5f, 0), null);
			// Always draw with reference to the vertical view coordinate.
			g.drawString(getItem(i), 4.0f + (float) base.getY(), offset - (float) base.getX());
		}
		// Restoring the saved transform keeps the rotation out of later painting.
		g.setTransform(oldTrans);
	}

	public String toolTip(ContinuousMouseEvent e)
	{
		// Item i covers global x from i up to i + 1, so x 3.7 selects item 3.
		final int ind = (int) Math.floor(e.getX());
		if (0 <= ind && ind < itemCount())
		{
			return getItem(ind);
		}
		else
			return null;
	}
}

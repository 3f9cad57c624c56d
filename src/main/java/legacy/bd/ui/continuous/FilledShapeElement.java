package legacy.bd.ui.continuous;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;

/**
 * Fill a shape with a solid color. This implementation fills only a single shape with a single color.
 *
 *
 */
public class FilledShapeElement implements ViewElement
{
	Shape s;
	/**
	 * The orange default is always replaced, because the constructor rejects a null color.
	 */
	Color c = Color.orange;

	/**
	 * Create a FilledShapeElement to draw a single shape filled in a solid color.
	 *
	 * @param shape
	 *         the shape to draw.
	 * @param color
	 *         the color use to draw the shape.
	 */
	public FilledShapeElement(Shape shape, Color color)
	{
		if (shape == null)
			throw new IllegalArgumentException();

		if (color == null)
			throw new IllegalArgumentException();

		s = shape;
		c = color;
	}

	public Rectangle2D boundingBox()
	{
		// No bounding box is reported, even though the shape has bounds.
		return null;
	}

	public void paint(Graphics2D g, AffineTransform view, Rectangle viewRegion, Rectangle updateRegion)
	{
		g.setColor(c);

		AffineTransform t = g.getTransform();
		// The shape is in global coordinates; the view transform is applied on top of the current
		// one and then restored, so later elements are unaffected.
		g.transform(view);
		g.fill(s);
		g.setTransform(t);
	}

	/**
	 * The shape never changes, so listeners are not stored and no events are sent.
	 */
	public void addViewElementListener(ViewElementListener avp)
	{
	}

	public void removeViewElementListener(ViewElementListener avp)
	{
	}

	public String toolTip(ContinuousMouseEvent e)
	{
		return null;
	}
}

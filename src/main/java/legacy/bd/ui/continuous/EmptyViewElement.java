package legacy.bd.ui.continuous;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class EmptyViewElement extends ViewElementAdapter
{
	/**
	 * A null box means the element declares no bounding box.
	 */
	Rectangle2D box;

	/**
	 * Create an empty element that does not declare itself to have a bounding box.
	 */
	public EmptyViewElement()
	{
		box = null;
	}

	/**
	 * Create an empty element with a bounding box for decisions of z order and visibility, but with no paint method.
	 */
	public EmptyViewElement(Rectangle2D r)
	{
		// The rectangle is kept as given, so later changes to r show through boundingBox.
		box = r;
	}

	public Rectangle2D boundingBox()
	{
		return box;
	}

	public void paint(Graphics2D g, AffineTransform globalToView, Rectangle viewRegion, Rectangle updateRegion)
	{
	}
}

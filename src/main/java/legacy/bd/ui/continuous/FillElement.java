/*
 * Paints the entire view region in one solid color, covering whatever was drawn there before.
 */
package legacy.bd.ui.continuous;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

public class FillElement extends ViewElementAdapter
{

	private Color color;

	public FillElement(Color c)
	{
		color = c;
	}

	public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion)
	{
		g.setColor(color);
		// The full view region is filled, not only the update region.
		g.fillRect(viewRegion.x, viewRegion.y, viewRegion.width, viewRegion.height);
	}
}

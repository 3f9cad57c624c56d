/*
 * Draws a one-pixel outline in a single color just inside the view region.
 */
package legacy.bd.ui.continuous;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

public class InternalBorderElement extends ViewElementAdapter
{

	Color color;

	public InternalBorderElement(Color c)
	{
		color = c;
	}

	public void paint(Graphics2D g, AffineTransform g2d, Rectangle region, Rectangle updateRegion)
	{
		g.setColor(color);
		// Subtracting one keeps the right and bottom edges inside the region.
		g.drawRect(region.x, region.y, region.width - 1, region.height - 1);
	}
}

package legacy.bd.ui.continuous;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.ui.HeatMap;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

/**
 * View a HeatMap as a view element.
 *
 */
public class HeatMapViewElement extends ViewElementAdapter
{

	private HeatMap heatMap;

	/**
	 * Make a view for a HeatMap. The coordinate system is the same as a standard mapping, with x to the right and y downward.
	 * Each cell occupies a unit square at integer coordinates.
	 *
	 * @param map
	 *         the HeatMap to draw.
	 */
	public HeatMapViewElement(HeatMap map)
	{
		heatMap = map;
		heatMap.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				broadcast(true);
			}
		});
	}

	public Rectangle2D boundingBox()
	{
		// Each cell is a unit square, so the box spans columns by rows starting at the origin.
		return new Rectangle(0, 0, heatMap.columns(), heatMap.rows());
	}

	public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion)
	{
		// An offscreen image the size of the view region is filled pixel by pixel and drawn in one
		// call. The region must have a positive width and height, or BufferedImage throws.
		BufferedImage bimage = new BufferedImage(viewRegion.width, viewRegion.height, BufferedImage.TYPE_INT_RGB);

		// This inverts a scale-plus-translate transform. Any rotation or shear in global2view is
		// ignored.
		double sx = 1.0 / global2view.getScaleX();
		double sy = 1.0 / global2view.getScaleY();
		double tx = viewRegion.x - global2view.getTranslateX();
		double ty = viewRegion.y - global2view.getTranslateY();

		/*
        The strategy is the reverse mapping. For each view pixel find the corresponding global coordinate integer pair. That coordinate is within coordinate
        region (xg, yg) to (xg+1, yg+1). The color for that coordinate uses the integer truncation of (xg, yg) as the lookup value for the HeatMap.

        To speed this up, the code remembers the last cell looked up: adjacent pixels in a column are likely to lie within the same cell, so the call to
        HeatMap.getColor is not repeated for them.
         */

		int rows = heatMap.rows();
		int cols = heatMap.columns();
		int whiteRGB = Color.WHITE.getRGB();

		// The -1 values cannot match a valid cell, so the first pixel inside the map always looks
		// up its color.
		int xglast = -1;
		int yglast = -1;
		int rgb = 0;

		for (int x = 0; x < viewRegion.width; x++)
		{
			for (int y = 0; y < viewRegion.height; y++)
			{
				int xg = (int) Math.floor(sx * (x + tx));
				int yg = (int) Math.floor(sy * (y + ty));
				if (0 <= xg && xg < cols && 0 <= yg && yg < rows)
				{
					if (xglast != xg || yglast != yg)
					{
						// The HeatMap lookup takes the row first, then the column.
						rgb = heatMap.getColor(yg, xg).getRGB();
						xglast = xg;
						yglast = yg;
					}
					bimage.setRGB(x, y, rgb);
				}
				else
				{
					// Pixels outside the map are painted white.
					bimage.setRGB(x, y, whiteRGB);
				}
			}
		}

		g.drawImage(bimage, viewRegion.x, viewRegion.y, null);
	}

	public String toolTip(ContinuousMouseEvent e)
	{
		int col = (int) Math.floor(e.getX());
		int row = (int) Math.floor(e.getY());
		if (0 <= col && col < heatMap.columns() && 0 <= row && row < heatMap.rows())
			return heatMap.getToolTip(row, col);
		else
			return null;

	}
}

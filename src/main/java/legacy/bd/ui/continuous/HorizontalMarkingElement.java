package legacy.bd.ui.continuous;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Vector;

public class HorizontalMarkingElement extends ViewElementAdapter
{

	private Color color;
	private ArrayList<InfiniteLineElement> markingLines;
	private int lineStyle;

	public HorizontalMarkingElement(Color c)
	{
		color = c;
		lineStyle = InfiniteLineElement.SOLID;
	}

	public HorizontalMarkingElement(Color c, int style)
	{
		color = c;
		lineStyle = style;
	}

	@Override
	public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion)
	{
		/* Paint this object. Then paint the marking lines. */
		g.setColor(color);
		// The background fills the whole view region before the lines are drawn, so the lines
		// appear on top.
		g.fillRect(viewRegion.x, viewRegion.y, viewRegion.width, viewRegion.height);

		// Null until setMarkingPoints is called; until then only the fill is drawn.
		if (markingLines != null)
		{
			for (int i = 0; i < markingLines.size(); i++)
				markingLines.get(i).paint(g, global2view, viewRegion, updateRegion);
		}
	}

	/**
	 * Set the positions of the marking points. This method actually generates several sub-elements for the object.
	 * Each position is shifted by the offset and marked with a vertical gray line.
	 */
	public void setMarkingPoints(Vector<Double> markPositions, double offset)
	{
		// Replaces all earlier lines. Any two-point line only sets the direction, so each line is
		// infinite and vertical.
		markingLines = new ArrayList<InfiniteLineElement>(markPositions.size());
		for (double pos : markPositions)
		{
			pos = pos - offset; // Correct for array position.
			// The y values 0 and 10 only fix the direction; because the line is infinite it spans
			// the whole update region.
			markingLines.add(new InfiniteLineElement(pos, 0, pos, 10, Color.GRAY, lineStyle));
		}
	}
}

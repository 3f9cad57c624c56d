/*
 * Adds factor color bars to a list cell renderer. A FactorBorder, layered on top of the viewer
 * panel's existing border, draws one thin colored bar per selected factor inside the left inset
 * and names the factor under the mouse for tooltips. setScene fetches the element's factor values
 * through the subclass's getFactors before the base class handles the element, so the bars and
 * tooltips match the element shown.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonModel;
import javax.swing.border.Border;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.LayeredBorder;
import legacy.bd.ui.continuous.ViewElement;

public abstract class CGHListCellRenderer<T> extends InsertionDeletionListCellRenderer<T>
{
	public CGHListCellRenderer(OrganismInfo org, int leftLabelInset,
			ViewElement backgroundElement, List<ButtonModel> displayFactors,
			Map<String, Map<String, Color>> factorColorMap, boolean linkable)
	{
		super(org, leftLabelInset, backgroundElement, linkable);

		factorBorder = new FactorBorder(leftLabelInset, displayFactors,
				factorColorMap, new HashMap<String, String>());
		// Layering keeps the panel's existing border and adds the factor strip to it.
		Border border = new LayeredBorder(viewerPanel.getBorder(), factorBorder);
		viewerPanel.setBorder(border);
	}

	private static class FactorBorder implements Border
	{
		/**
		 * A 4-pixel bar plus a 3-pixel gap gives the 7-pixel pitch that both painting and hit
		 * testing use.
		 */
		private final int linewidth = 4;
		private final int spacing = 3;

		private List<ButtonModel> factors;
		private Map<String, Map<String, Color>> colors;
		private Map<String, String> values;
		private Insets insets;
		private int leftInset;

		FactorBorder(int leftInset, List<ButtonModel> factors,
				Map<String, Map<String, Color>> colors,
				Map<String, String> values)
		{
			insets = new Insets(0, leftInset, 0, 0);
			this.leftInset = leftInset;
			this.factors = factors;
			this.colors = colors;
			this.values = values;
		}

		public void paintBorder(Component c, Graphics g, int x, int y, int width,
				int height)
		{
			if (values == null)
				return;

			// Example: with a left inset of 30, the first bar drawn (for the last selected factor)
			// covers x+23 to x+26, and the next covers x+16 to x+19.
			int start = x + leftInset - linewidth - spacing;
			for (int i = factors.size() - 1; i >= 0; i--)
				if (factors.get(i).isSelected())
				{
					String f = factors.get(i).getActionCommand();
					Color color = colors.get(f).get(values.get(f));
					if (color != null)
					{
						g.setColor(color);
						g.fillRect(start, y, linewidth, height);
					}
					// The position moves on even when no color is found, so painted bars stay
					// aligned with factorToolTip.
					start -= (linewidth + spacing);
				}
		}

		public String factorToolTip(int x)
		{
			if (values == null)
				return null;
			// Example: with a left inset of 30, x = 24 gives ceil(6/7) = 1 and the range [23, 27),
			// so it names the last selected factor. x = 27 falls in the gap and yields null.
			int ind = (int) Math.ceil(1.0
					* (leftInset - x)
					/ (linewidth + spacing));
			if (ind <= 0)
				return null;
			int low = leftInset - ind * (linewidth + spacing);
			int high = low + linewidth;
			if (!(low <= x && x < high))
				return null;

			// Counts only selected factors, from the end, matching the right-to-left order used by
			// paintBorder.
			for (int i = factors.size() - 1; i >= 0; i--)
			{
				if (factors.get(i).isSelected())
					ind--;
				if (ind == 0)
				{
					String f = factors.get(i).getActionCommand();
					String v = values.get(f);
					return f + " = " + v;
				}
			}

			return null;
		}

		public Insets getBorderInsets(Component c)
		{
			return insets;
		}

		public boolean isBorderOpaque()
		{
			return false;
		}

		public void setValues(Map<String, String> vals)
		{
			values = vals;
		}

		public void updateColors(Map<String, Map<String, Color>> colors)
		{
			this.colors = colors;
		}
	}

	public void setScene(T elem)
	{
		// Values are set before the base class handles the element, so the border already holds
		// this element's factors.
		factorBorder.setValues(getFactors(elem));

		super.setScene(elem);
	}

	protected abstract Map<String, String> getFactors(T elem);

	@Override
	public String getToolTip(int xpixels, double x, double y)
	{
		// Inside the left inset, a hit on a bar names its factor; any other spot there falls back
		// to the current element's toString.
		if (xpixels < leftInset)
		{
			String result = factorBorder.factorToolTip(xpixels);
			if (result == null)
				return (currentElement.toString());
			else
				return (result);
		}
		else
			return (null);
	}

	public void updateColors(Map<String, Map<String, Color>> colors)
	{
		factorBorder.updateColors(colors);
	}

	private FactorBorder factorBorder;
}

package legacy.bd.nexcommon.ui.continuous;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;

import legacy.bd.nexcommon.Factored;
import legacy.bd.ui.ColorScheme;
import legacy.bd.ui.continuous.ViewElementAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

/**
 * Vizualizes a color scheme. 
 */
public class ColorSchemeViewElement<T extends Factored> extends ViewElementAdapter {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;
	private ColorScheme colorScheme;
	private List<T> elements;
	private List<String> factors;
	private int orientation;

	/**
	 * Creates a viewElement for a color scheme.
	 * 
	 * @param cs
	 *            The color scheme to render.
	 * 
	 * @param elems
	 *            A linear ordering of the elements, for which the factor value
	 *            colors should be displayed.
	 * 
	 * @param facts
	 *            The factors whose values are colored.
	 * 
	 * @param orient
	 *            If horizontal, then elements correspond to the x axis and
	 *            factors to the y axis. If vertical, elements correspond to
	 *            the y axis and factors to the x axis.
	 */
	public ColorSchemeViewElement(ColorScheme cs, List<T> elems,
			List<String> facts, int orient) {
		this.colorScheme = cs;
		this.elements = elems;
		this.factors = facts;
		this.orientation = orient;
	}

	@Override
	public void paint(Graphics2D g, AffineTransform global2view,
			Rectangle viewRegion, Rectangle updateRegion) {
		// Drawing goes through a copy so the transform and colour set here do not leak into the
		// caller's Graphics.
		Graphics2D gr = (Graphics2D) g.create();
		// After the transform one global unit is one cell, so each element and factor fills a 1 x
		// 1 square.
		gr.transform(global2view);
		/*
		 * In the "natural" orientation we want horizontal "i" to go with the
		 * index of the element, and vertical "j" to go with the index of the
		 * factor.
		 */
		for (int fac = 0; fac < factors.size(); fac++) {
			String factor = factors.get(fac);
			for (int elem = 0; elem < elements.size(); elem++) {
				String factorValue = elements.get(elem).getFactorValue(factor);
				gr.setColor(colorScheme.getColor(factor, factorValue));
				if (orientation == HORIZONTAL) {
					gr
							.fill(new Rectangle2D.Double(elem, fac, 1.0,
									1.0));
				} else
					gr
							.fill(new Rectangle2D.Double(fac,
									elem, 1.0, 1.0));
			}
		}
		gr.dispose();
	}

	public void setElements(List<T> elems) {
		elements = elems;
		broadcast(true);
	}

	public void setFactors(List<String> facts) {
		factors = facts;
		broadcast(true);
	}

	public void setColorScheme(ColorScheme cs) {
		colorScheme = cs;
		broadcast(false);
	}

	@Override
	public Rectangle2D boundingBox() {
		// The box is elements by factors cells, swapped for the vertical orientation, to match
		// paint.
		if (orientation == HORIZONTAL) {
			return new Rectangle2D.Double(0.0, 0.0, elements.size(),
					factors.size());
		}
		return new Rectangle2D.Double(0.0, 0.0, factors.size(), elements
				.size());
	}

	public int preferredStackBound() {
		// Six units per factor plus a fixed six, e.g. 3 factors give 24.
		return 6 + 6 * factors.size();
	}

	/**
	 * Returns a tooltip of the following format. &ltFactorName&gt =
	 * &ltElementValue&gt
	 */
	@Override
	public String toolTip(ContinuousMouseEvent e) {
		// Floor keeps points just left of or above zero at -1, so the range check below rejects
		// them instead of mapping them to cell 0.
		int col = (int) Math.floor(e.getX());
		int row = (int) Math.floor(e.getY());

		// Rows are factors and columns elements when horizontal; vertical swaps them, as in paint.
		int fac = orientation == HORIZONTAL ? row : col;
		int val = orientation == HORIZONTAL ? col : row;
		if (val < 0 || val >= elements.size() || fac < 0 || fac >= factors.size())
			return null;
		String factor = factors.get(fac);
		return factor + " = " + elements.get(val).getFactorValue(factor);
	}
}

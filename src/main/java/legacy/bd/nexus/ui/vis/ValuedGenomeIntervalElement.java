/*
 * Paints each valued region of a chromosome as a thin coloured strip at a fixed height. Subclasses
 * choose the colour from the text of the region's value.
 */
package legacy.bd.nexus.ui.vis;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;

public abstract class ValuedGenomeIntervalElement<T> extends OrganismViewElement {
	ValuedGenome<T> values;
	protected final static String BKGD = "Background";

	public ValuedGenomeIntervalElement(OrganismInfo org, ValuedGenome<T> vals) {
		super(org);
		values = vals;
	}
	
	@Override protected void paintChrom(
			Graphics2D g, 
			AffineTransform global2view, 
			Rectangle viewRect,
			Rectangle updateRegion, 
			String chrom, double start, double end)
	{
		double sx = global2view.getScaleX();
		// Adds the chromosome's start offset into the translation so region coordinates can be
		// scaled directly.
		double tx = global2view.getTranslateX() + sx * start;
		for(ValuedRegion<T> r : values.get(chrom)) {
			// Both ends are rounded to whole pixels: with sx 0.01 and a shifted translation of 5,
			// a region from 100 to 250 gives x1 = 6 and x2 = 8, a strip 2 pixels wide.
			double x1 = Math.round(sx * r.start() + tx);
			double x2 = (int)Math.round(sx * r.end() + tx);
			// The strip's y range, 3 to 7, is in view pixels and does not depend on the transform.
			Rectangle2D rect = new Rectangle2D.Double(x1, 3, x2-x1, 4);
			g.setColor(color(r.getValue().toString()));
			g.fill(rect);
		}
	}
	
	protected abstract Color color(String value);
}

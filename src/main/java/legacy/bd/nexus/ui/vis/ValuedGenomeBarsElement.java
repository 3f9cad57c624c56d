/*
 * Draws a signed bar for each valued region of the current chromosome, rising from zero to the
 * region's value times a weight scale. Positive bars use the insertion colour and negative bars
 * the deletion colour. The shorter constructors chain to the full one, defaulting to scale 1.0,
 * the global up/down colours and no rotation.
 */
package legacy.bd.nexus.ui.vis;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.ColorViewSettings;

public class ValuedGenomeBarsElement<T extends Number> extends OrganismViewElement
{
	ValuedGenome<T> values;
	private double scale;
	Rectangle2D box;
	private Color deletionColor;
	private Color insertionColor;
	
	
	public ValuedGenomeBarsElement(OrganismInfo org, ValuedGenome<T> vals) {
		// The global up colour becomes the insertion colour and down becomes the deletion colour.
		this(org, vals, 1.0, ColorViewSettings.getInstance().up, ColorViewSettings.getInstance().down);
	}
	
	public ValuedGenomeBarsElement(OrganismInfo org, ValuedGenome<T> vals, double scale) {
		this(org, vals, scale, ColorViewSettings.getInstance().up, ColorViewSettings.getInstance().down);
	}

	public ValuedGenomeBarsElement(OrganismInfo org, ValuedGenome<T> vals, double weightScale, Color insColor, Color delColor) {
		this(org, vals, weightScale, insColor, delColor, false);
	}
	
	public ValuedGenomeBarsElement(OrganismInfo org, ValuedGenome<T> vals, double weightScale, Color insColor, Color delColor, boolean rotate) {
		super(org, rotate);
		this.values = vals;
		this.scale = weightScale;
		this.deletionColor = delColor;
		this.insertionColor = insColor;
		updateBoundingBox();
	}
	
	@Override
	public void setChromosome(String chrom) {
		super.setChromosome(chrom);
		// Runs after the superclass switch so the box is updated for the new chromosome.
		updateBoundingBox();
	}

	private void updateBoundingBox() {
	}
	
	@Override
	protected void paintChrom(Graphics2D g, AffineTransform global2view, Rectangle viewRect, Rectangle updateRegion, String chrom, double start, double end)
	{
		for(ValuedRegion<T> r : values.get(chrom)) {
			double val = scale * r.getValue().doubleValue();
			// Zero-valued regions draw nothing, so no zero-height rectangles are filled.
			if(val == 0) continue;
			// For example, with scale 2 a value of -3 gives -6 and takes the deletion colour.
			g.setColor(val > 0 ? insertionColor : deletionColor);
			// Widening by half a unit on each side makes a region from 100 to 100 cover 99.5 to
			// 100.5, one full unit, before the chromosome start offset is added.
			Point2D p1 = global2view.transform(new Point2D.Double(start + r.start() - 0.5, 0), null);
			Point2D p2 = global2view.transform(new Point2D.Double(start + r.end() + 0.5, val), null);
			g.fill(createVisibleRect(p1.getX(), p1.getY(), p2.getX(), p2.getY()));
		}
	}
}

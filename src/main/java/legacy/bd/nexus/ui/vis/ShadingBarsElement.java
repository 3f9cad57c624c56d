/*
 * Fills translucent light-gray rectangles, supplied by subclasses, for each chromosome drawn.
 * paint sets the colour and a 40% source-over composite, lets OrganismViewElement walk the
 * chromosomes, and then puts the old composite back.
 */
package legacy.bd.nexus.ui.vis;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;

import legacy.bd.nexus.data.Organism;

public abstract class ShadingBarsElement extends OrganismViewElement {
	private final static Color color=Color.LIGHT_GRAY;
	private final static float alpha=(float)0.4;
	public ShadingBarsElement(Organism org) {
		super(org);
	}

	@Override
	public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRect, 
			Rectangle updateRegion) {
		Composite oldComposite=g.getComposite();
		g.setColor(color);
		g.setComposite(AlphaComposite.getInstance(
				AlphaComposite.SRC_OVER, alpha));
		super.paint(g, global2view, viewRect, updateRegion);
		g.setComposite(oldComposite);
	}

	@Override
	protected void paintChrom(Graphics2D g, AffineTransform global2view,
			Rectangle viewRect, Rectangle updateRegion, String chrom,
			double start, double end) {
		// getRectangles receives the chromosome's genome start so that positions can be shifted.
		// Each returned shape is filled with the colour and composite set in paint.
		for (Rectangle2D rect:  getRectangles(chrom, start, viewRect, global2view)) {
			g.fill(rect);
		}
		
	}

	protected abstract List<Rectangle2D> getRectangles(String chrom, double start, Rectangle viewRect, 
			AffineTransform global2view);

}

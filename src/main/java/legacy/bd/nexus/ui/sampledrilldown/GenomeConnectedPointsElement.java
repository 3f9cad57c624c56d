/*
 * Maps each point through only the scale and translation terms of the global-to-view transform, so
 * the x pixel is sx * (boundary + position) + tx and the y pixel is sy * value + ty. Any shear or
 * rotation in the transform is ignored. Segments are clipped against the view rectangle in double
 * precision before their ends are rounded. The caller's stroke is restored afterwards, but the
 * colour is left set.
 */
package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

import legacy.bd.ui.continuous.ViewElementAdapter;

/**
 * Draws each chromosome's points joined by a line, in genome coordinates: positions are shifted by
 * the chromosome's start boundary, and no line joins two chromosomes.
 */
public class GenomeConnectedPointsElement extends ViewElementAdapter {

	/**
	 * boundaries[chr] is the x offset for chromosome chr, so it needs an entry for every
	 * chromosome that is drawn.
	 */
	private final double[] boundaries;
	private final int[][] x;
	private final float[][] y;
	private final Color c;

	public GenomeConnectedPointsElement(double[] boundaries, int[][] xv, float[][] yv, Color cv) {
		this.boundaries = boundaries;
		x = xv;
		y = yv;
		c = cv;
	}

	static final Stroke myStroke = new BasicStroke(2);

	@Override
	public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRect, Rectangle updateRegion) {
		if (x == null || y == null) {
			return;
		}
		double sx = global2view.getScaleX();
		double sy = global2view.getScaleY();
		double tx = global2view.getTranslateX();
		double ty = global2view.getTranslateY();
		Stroke stroke = g.getStroke();
		g.setStroke(myStroke);
		g.setColor(c);
		// Stops at the shorter of the two outer arrays and skips chromosomes whose arrays are null
		// or empty. A chromosome with a single point draws nothing, because segments start at
		// index 1.
		for (int chr = 0; chr < x.length && chr < y.length; chr++) {
			if (x[chr] == null || y[chr] == null || x[chr].length == 0) {
				continue;
			}
			double offset = boundaries[chr];
			// Example: sx 0.001, tx 5, boundary 1000, position 500 gives 0.001 * 1500 + 5 = 6.5,
			// which is drawn at pixel 7.
			double x1 = sx * (offset + x[chr][0]) + tx;
			double y1 = sy * y[chr][0] + ty;
			for (int i = 1; i < x[chr].length; i++) {
				double x2 = sx * (offset + x[chr][i]) + tx;
				double y2 = sy * y[chr][i] + ty;
				if (viewRect.intersectsLine(x1, y1, x2, y2)) {
					g.drawLine((int) Math.round(x1), (int) Math.round(y1), (int) Math.round(x2), (int) Math.round(y2));
				}
				// Each segment's end becomes the next segment's start, so every point is
				// transformed only once.
				x1 = x2;
				y1 = y2;
			}
		}
		g.setStroke(stroke);
	}
}

/*
 * Draws a polyline through points given in data units, mapping each point to view pixels with only
 * the scale and translation of the transform. The stroke is swapped for a one-pixel stroke and
 * restored afterwards, while the colour is left set to c.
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
 * ChromosomeConnectedPointsElement renders points connected together by
 * a line.
 */
public class ChromosomeConnectedPointsElement extends ViewElementAdapter {

	/**
	 * Parallel to y: paint walks x's length and reads y at the same index, so y must be at least
	 * as long.
	 */
	private int[] x;
	private float[] y;
	Color c;	
		
	public ChromosomeConnectedPointsElement( int[] xv, float[] yv, Color cv ) {
		x=xv;
		y=yv;
		c=cv;
	}
	
	/**
	 * Segments that miss viewRect are skipped, and endpoints are rounded to whole pixels.
	 */
	private void drawLine(Graphics2D g, Rectangle viewRect, double x1, double y1, double x2, double y2) {
		if (viewRect.intersectsLine(x1, y1, x2, y2)) {
			g.drawLine( (int) Math.round(x1), (int) Math.round(y1), (int) Math.round(x2), (int) Math.round(y2));
		}
	}
	
	static final Stroke myStroke = new BasicStroke(1);
	
	@Override
	public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRect, Rectangle updateRegion) 
	{
		// With one point the loop below never runs, so nothing is drawn.
		if(x.length == 0) {
			return;
		}
		double sx = global2view.getScaleX();
		double sy = global2view.getScaleY();
		double tx = global2view.getTranslateX();
		double ty = global2view.getTranslateY();
				
		Stroke stroke = g.getStroke();
		g.setStroke(myStroke);
		g.setColor(c);

		float x1 = (float) (sx * x[0] + tx);
		float y1 = (float) (sy * y[0] + ty);			
		for(int i=1;i<x.length;i++) {
			float x2 = (float) (sx * x[i] + tx);
			float y2 = (float) (sy * y[i] + ty);
						
			drawLine(g, viewRect, x1, y1, x2, y2);
			// Each segment's end becomes the next segment's start, so each point is transformed
			// once.
			x1 = x2;
			y1 = y2;
		}
		g.setStroke(stroke);
	}
}

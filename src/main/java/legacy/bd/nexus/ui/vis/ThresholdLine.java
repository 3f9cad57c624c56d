/*
 * Holds the value, colour and stroke for one horizontal threshold line, with shared solid and
 * dashed strokes.
 */
package legacy.bd.nexus.ui.vis;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

class ThresholdLine {
	static final Stroke SOLID = new BasicStroke();
	/**
	 * Dashed stroke of width 1 with butt caps, used to tell mosaic imbalance lines apart.
	 */
	static final Stroke DASHED = 
		new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1, new float[] {2,0,2}, 2);	
	private final Double val;
	private final Color color;
	private final Stroke stroke;
	
	ThresholdLine(Double val, Color color, Stroke stroke) {
		this.val = val;
		this.color = color;
		this.stroke = stroke;
	}
	Double getVal() { return val; }
	Color getColor() { return color; }
	Stroke getStroke() { return stroke; }
}

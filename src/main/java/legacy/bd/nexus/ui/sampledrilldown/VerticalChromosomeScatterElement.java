/*
 * Scatter data for parallel arrays of float x and int y positions with optional per-point colours.
 * boundingBox spans the extremes of both arrays. getData maps every point through the view
 * transform and pairs it with a colour, using one drill-down colour from DisplayOptions for all
 * points when no colours were given. toChromData returns null.
 */
package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.ui.continuous.ScatterElement;
import legacy.bd.util.Array;
import legacy.bd.util.Triple;

public class VerticalChromosomeScatterElement extends ScatterElement{
	
	private float[] xs;
	private int[] ys;
	private Color colors[];

	public VerticalChromosomeScatterElement(float[] x, int[] y, Color[] colors, boolean showOutsideX, boolean showOutsideY, double spotRad) {
		super(showOutsideX, showOutsideY, spotRad);
		xs = x;
		ys = y;
		this.colors = colors;
	}

	
	@Override
	public Rectangle2D boundingBox() {
		// An empty data set has no box, which also keeps Array.min and Array.max off empty arrays.
		if (xs.length==0)
			return null;
		double xmin = Array.min(xs);
		double xmax = Array.max(xs);
		double ymin = Array.min(ys);
		double ymax = Array.max(ys);
		Rectangle2D.Double d = new Rectangle2D.Double();
		d.setFrameFromDiagonal(xmin, ymin, xmax, ymax);
		return d;
	}


	@Override
	protected Info getData(AffineTransform view) {
		Info info = new Info();
		// One entry per point, all set to the same display colour.
		if (colors == null) {
			info.colors = new Color[xs.length];
			Arrays.fill(info.colors, DisplayOptions.getInstance().getDrillDownColor("Probe_color"));
		} else {
			info.colors = colors; 
		}
		double sx = view.getScaleX();
		double rx = view.getShearX();
		double tx = view.getTranslateX();
		double sy = view.getScaleY();
		double ry = view.getShearY();
		double ty = view.getTranslateY();
		// Sized by xs, so ys must hold at least as many entries.
		double[] xt = new double[xs.length];
		double[] yt = new double[xs.length];
		for (int i = 0; i < xs.length; i++)
		{
			// Full affine map including shear: getShearX multiplies y and getShearY multiplies x;
			// e.g. sx 2, tx 5, no shear maps x 3 to 11.
			xt[i] = sx * xs[i] + rx * ys[i] + tx;
			yt[i] = sy * ys[i] + ry * xs[i] + ty;
		}
		info.x = xt;
		info.y = yt;
		return info;
	}


	@Override
	protected Triple<Integer, int[], float[]> toChromData(double globPos) {
		return null;
	}

}

/*
 * Turns a chromosome's probe list into parallel arrays of integer x positions, float values and
 * colours, then maps each point through the view's scale and translation on every redraw. The
 * bounding box spans the first to the last x and the non-NaN value range, and toChromData hands
 * the raw arrays back with the chromosome index.
 */
package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.ui.continuous.ScatterElement;
import legacy.bd.util.Triple;

/**
 * Scatters the probes of one chromosome: each probe at its midpoint, at the height of its value.
 * Probes from several array channels are coloured by channel.
 */
public class ChromosomeScatterElement extends ScatterElement {

	private final int chromosome;
	private final int[] xs;
	private final float[] ys;
	private final Color[] colors;

	public ChromosomeScatterElement(ValuedRegionList<ChannelVal> probes) {
		super(false, true, 2);
		// An empty list has no chromosome, and the -1 makes toChromData return null.
		chromosome = probes.isEmpty() ? -1 : probes.get(0).getRegion().chromosome();
		double[] mids = ValuedRegionLists.extractMidpoints(probes);
		xs = new int[mids.length];
		for (int i = 0; i < mids.length; i++) {
			// The cast truncates, so a midpoint of 1500.5 becomes 1500.
			xs[i] = (int) mids[i];
		}
		ProbeDataExtractor extractor = new ProbeDataExtractor(1);
		ys = extractor.extractFloatValues(probes);
		if (extractor.isMultiChannel()) {
			colors = extractor.extractChnnelColors(probes);
		} else {
			colors = new Color[xs.length];
			// With a single channel, every probe gets Probe_color from the display options.
			java.util.Arrays.fill(colors, DisplayOptions.getInstance().getDrillDownColor("Probe_color"));
		}
	}

	@Override
	public Rectangle2D boundingBox() {
		if (xs.length == 0)
			return null;
		double ymin = Double.POSITIVE_INFINITY, ymax = Double.NEGATIVE_INFINITY;
		for (float f : ys) {
			if (!Float.isNaN(f)) {
				ymin = Math.min(ymin, f);
				ymax = Math.max(ymax, f);
			}
		}
		// ymin stays at +infinity above ymax at -infinity only when every value is NaN, which
		// leaves no box; for example, {NaN, 0.2, -0.4} gives -0.4 to 0.2.
		if (ymin > ymax)
			return null;
		Rectangle2D.Double d = new Rectangle2D.Double();
		d.setFrameFromDiagonal(xs[0], ymin, xs[xs.length - 1], ymax);
		return d;
	}

	@Override
	protected Info getData(AffineTransform view) {
		Info info = new Info();
		info.colors = colors;
		double sx = view.getScaleX();
		double tx = view.getTranslateX();
		double sy = view.getScaleY();
		double ty = view.getTranslateY();
		double[] xt = new double[xs.length];
		double[] yt = new double[xs.length];
		for (int i = 0; i < xs.length; i++) {
			// Only scale and translation are applied, so with sx 0.001 and tx 10, x 5000 maps to
			// 15.
			xt[i] = sx * xs[i] + tx;
			yt[i] = sy * ys[i] + ty;
		}
		info.x = xt;
		info.y = yt;
		return info;
	}

	@Override
	protected Triple<Integer, int[], float[]> toChromData(double globPos) {
		return chromosome < 0 ? null : Triple.create(chromosome, xs, ys);
	}
}

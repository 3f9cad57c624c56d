package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.ui.continuous.ScatterElement;
import legacy.bd.util.Triple;

/**
 * Scatters the probes of the whole genome: each chromosome's probe positions are shifted by the
 * chromosome's start boundary into genome coordinates.
 */
public class GenomeScatterElement extends ScatterElement {

	private final double[] boundaries;
	private final int[][] positions;
	private final float[][] values;
	private final Color[][] channelColors;
	private Color[] chromColors;
	private final int count;

	/**
	 * The arrays are indexed by chromosome, then by probe; channelColors may be null, and then the
	 * chromosome colours, or the probe colour, are used.
	 */
	public GenomeScatterElement(double[] boundaries, int[][] positions, float[][] values, Color[][] channelColors,
			boolean showOutsideX, boolean showOutsideY, double spotRad) {
		super(showOutsideX, showOutsideY, spotRad);
		this.boundaries = boundaries;
		this.positions = positions;
		this.values = values;
		this.channelColors = channelColors;
		// count is the probe total over all chromosomes. getData sizes its arrays by it, so the
		// lengths of positions and values must not change after construction.
		int n = 0;
		for (int[] p : positions) {
			n += p.length;
		}
		count = n;
	}

	public void setChromosomeColors(Color[] colors) {
		chromColors = colors;
	}

	@Override
	public Rectangle2D boundingBox() {
		// With no probes there is no box.
		if (count == 0)
			return null;
		double ymin = Double.POSITIVE_INFINITY, ymax = Double.NEGATIVE_INFINITY;
		for (float[] v : values) {
			for (float f : v) {
				if (!Float.isNaN(f)) {
					ymin = Math.min(ymin, f);
					ymax = Math.max(ymax, f);
				}
			}
		}
		// Reached when every value is NaN, which leaves ymin above ymax.
		if (ymin > ymax)
			return null;
		Rectangle2D.Double d = new Rectangle2D.Double();
		// X runs from the first boundary to the last, so boundaries holds each chromosome start
		// plus a closing end.
		d.setFrameFromDiagonal(boundaries[0], ymin, boundaries[boundaries.length - 1], ymax);
		return d;
	}

	@Override
	protected Info getData(AffineTransform view) {
		Info info = new Info();
		info.colors = new Color[count];
		double[] xt = new double[count];
		double[] yt = new double[count];
		Color probeColor = DisplayOptions.getInstance().getDrillDownColor("Probe_color");
		double sx = view.getScaleX();
		double tx = view.getTranslateX();
		double sy = view.getScaleY();
		double ty = view.getTranslateY();
		int k = 0;
		for (int c = 0; c < positions.length; c++) {
			// A chromosome with no entry in chromColors, or any chromosome when no colours were
			// set, takes the probe colour.
			Color chromColor = chromColors != null && c < chromColors.length ? chromColors[c] : probeColor;
			for (int j = 0; j < positions[c].length; j++) {
				xt[k] = sx * (boundaries[c] + positions[c][j]) + tx;
				yt[k] = sy * values[c][j] + ty;
				// Channel colours, when given, override chromosome colours and must have the same
				// shape as positions.
				info.colors[k] = channelColors != null ? channelColors[c][j] : chromColor;
				k++;
			}
		}
		info.x = xt;
		info.y = yt;
		return info;
	}

	/**
	 * The chromosome holding the genome position, with its probe positions and values; null
	 * outside the genome.
	 */
	@Override
	protected Triple<Integer, int[], float[]> toChromData(double globPos) {
		// Each chromosome covers [boundaries[c], boundaries[c + 1]). A position equal to the last
		// boundary therefore gives null.
		for (int c = 0; c < positions.length && c + 1 < boundaries.length; c++) {
			if (globPos >= boundaries[c] && globPos < boundaries[c + 1]) {
				return Triple.create(c, positions[c], values[c]);
			}
		}
		return null;
	}
}

/*
 * Paints each sample in a list as a one-row heat map of probe values. On every paint, a
 * ProbeHeatViewElement maps the visible pixel range back to genome coordinates and asks the
 * sample's ProbeSummarizer for one value per pixel column. It colors each value between neutral
 * and the gain or loss color, then stretches the one-pixel-high image to the row height. Colors
 * and saturation limits are reread from DisplayOptions on each paint.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.io.indexed.ProbeSummarizer;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;

public class ProbeCellRenderer extends CGHSampleListCellRenderer {
	/**
	 * Must hold a summarizer for every sample this renderer paints, since constructImage looks one
	 * up for each sample.
	 */
	private Map<Sample, ProbeSummarizer> summarizers;

	public ProbeCellRenderer(OrganismInfo org, int leftLabelInset, ViewElement backgroundViewElement, List<ButtonModel> highlightPeriods, Map<String, Map<String, Color>> colors, Map<Sample, ProbeSummarizer> summarizers) {
		super(org, leftLabelInset, backgroundViewElement, highlightPeriods, colors);
		this.summarizers = summarizers;
	}

	@Override
	protected ViewElement getViewElement(Sample elem) {
		return new ProbeHeatViewElement(elem);
	}

	private class RenderCache {
		Map<Sample,BufferedImage> cache;
		boolean viewChanged; //indicate that view changed in the middle of rendering
		private synchronized void viewChanged() {
			cache.clear();
			viewChanged = true;
		}
		private void process(List<Sample> samples) {
		}
		private synchronized boolean addEntry(Sample s, BufferedImage bi) {
			if (viewChanged) {
				viewChanged = false;
				return false;
			} else {
				cache.put(s, bi);
				return true;
			}
		}
	}

	private class ProbeHeatViewElement implements ViewElement {
		Sample s;
		Color gainColor;
		Color lossColor;
		Color neutralColor;
		Color nanColor;
		double maxSaturation;
		double minSaturation;

		ProbeHeatViewElement(Sample sample) {
			this.s = sample;
		}

		public Rectangle2D boundingBox() {
			return null;
		}

		public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
			BufferedImage img = constructImage(global2view, viewRegion);
			// Scales the width-by-1 image vertically to the row height and shifts it right by
			// leftInset, so pixel i of the image lands in column leftInset + i.
			AffineTransform transform = new AffineTransform(1, 0, 0, viewRegion.height, leftInset, 0);
			g.drawImage(img, transform, null);
		}

		private BufferedImage constructImage(AffineTransform global2view, Rectangle viewRegion) {
			try {
				updateColors();
				// Inverting global2view turns the left and right pixel edges of the view into
				// genome positions.
				double fullStart = global2view.inverseTransform(new Point2D.Double(viewRegion.getMinX(), 0), null).getX();
				double fullEnd = global2view.inverseTransform(new Point2D.Double(viewRegion.getMaxX(), 0), null).getX();
				int startChrom;
				int endChrom;
				double startPos;
				double endPos;
				// With a chromosome selected, the positions are already within it; otherwise each
				// end is a genome-wide position, mapped to its chromosome index and made relative
				// to that chromosome by subtracting its entry in organism.boundaries().
				if (chromosome != null) {
					startChrom = ChromosomeRegion.chrToIndex(chromosome);
					endChrom = startChrom;
					startPos = fullStart;
					endPos = fullEnd;
				} else {
					startChrom = ChromosomeRegion.chrToIndex(organism.getChromosomeFromGenomePosition(fullStart).name);
					startPos = fullStart - organism.boundaries()[startChrom];
					endChrom = ChromosomeRegion.chrToIndex(organism.getChromosomeFromGenomePosition(fullEnd).name);
					endPos = fullEnd - organism.boundaries()[endChrom];
				}

				int size = viewRegion.width;
				BufferedImage img = new BufferedImage(size, 1, BufferedImage.TYPE_4BYTE_ABGR);
				try {
					// Requests size bins, one per pixel column; if summarizing throws IOException
					// the image is returned with no pixels set, and an unset TYPE_4BYTE_ABGR pixel
					// is fully transparent.
					float[] values = summarizers.get(s).summarize(startChrom, startPos, endChrom, endPos, size);
					for (int i = 0; i < values.length; i++) {
						img.setRGB(i, 0, color(values[i]));
					}
				} catch (IOException ioe) {
				}
				return img;
			} catch (NoninvertibleTransformException nte) {
				throw new RuntimeException(nte);
			}
		}

		private void updateColors() {
			DisplayOptions options = DisplayOptions.getInstance();
			this.minSaturation = options.getProbeHeatmapMinModel().getValue();
			this.maxSaturation = options.getProbeHeatmapMaxModel().getValue();
			gainColor = UIConstants.INSERTION_COLOR;
			lossColor = UIConstants.DELETION_COLOR;
			neutralColor = UIConstants.NEUTRAL_COLOR;
			nanColor = UIConstants.NAN_COLOR;
		}

		/**
		 * Scales the distance from the midpoint of the saturation range to 0..1 and blends from
		 * neutral toward gain above the midpoint or toward loss below it. Example: min -1 and max
		 * 1 give middle 0; value 0.5 blends half way to gain, while -2 gives (0+2)/(0+1) = 2,
		 * clamped to 1, so pure loss color.
		 */
		private int color(float value) {
			double middle = (minSaturation + maxSaturation) / 2;
			float val;
			if (value >= middle) {
				val = (float) ((value - middle) / (maxSaturation - middle));
			} else {
				val = (float) ((middle - value) / (middle - minSaturation));
			}
			if (val > 1) val = 1;
			else if (val < 0) val = 0;
			// NaN input gets nanColor whatever val came to.
			if (Float.isNaN(value))
				return nanColor.getRGB();
			else
				return mix(neutralColor, value >= middle ? gainColor : lossColor, val);
		}

		/**
		 * Blends RGB components linearly with weight k2 on c2, so k2 0.25 gives 75% c1 and 25% c2;
		 * the result is opaque because alpha is not carried over.
		 */
		private int mix(Color c1, Color c2, float k2) {
			float[] f1 = c1.getRGBColorComponents(null);
			float[] f2 = c2.getRGBColorComponents(null);

			float k1 = 1f - k2;
			float[] vals = new float[3];
			for (int i = 0; i < vals.length; i++)
				vals[i] = k1 * f1[i] + k2 * f2[i];

			return new Color(vals[0], vals[1], vals[2]).getRGB();
		}
		
		public void addViewElementListener(ViewElementListener avp) {

		}

		public void removeViewElementListener(ViewElementListener avp) {

		}

		public String toolTip(ContinuousMouseEvent e) {
			return null;
		}
	}
}

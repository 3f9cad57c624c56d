/*
 * Plots, for the chosen comparison entry, the difference between the two groups' frequencies along
 * the genome as a step line, with up results above the baseline and down results mirrored below
 * it. It reads the manager's current entry on every paint and passes each manager change, of entry
 * or peak regions, on through the inherited broadcast.
 */
package legacy.bd.nexus.ui.comparison;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.ui.ColorViewSettings;
import legacy.bd.nexus.ui.vis.OrganismViewElement;
import legacy.bd.util.Pair;

public class ComparisonAggregateViewElement extends OrganismViewElement {

	CompVisManager cvm;

	public ComparisonAggregateViewElement(final CompVisManager cvManager) {
		super(cvManager.compRes().organism);
		this.cvm = cvManager;
		cvm.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				broadcast(true);
			}
		});
	}

	/**
	 * Spans the whole genome horizontally, or one chromosome when one is set, and runs from -1 to
	 * 1 vertically, the range of a difference of two fractions.
	 */
	@Override
	public Rectangle2D boundingBox() {
		String chrom = getChromosome();
		double size;
		if (chrom == null) {
			size = organism.genomeSize();
		} else {
			size = organism.getChromosome(chrom).size;
		}

		return new Rectangle2D.Double(0, -1, size, 2);
	}

	@Override
	protected void paintChrom(Graphics2D g, AffineTransform global2view,
			Rectangle viewRect, Rectangle updateRegion, String chrom,
			double start, double end) {
		final double sx = global2view.getScaleX();
		final double sy = global2view.getScaleY();
		// Adding sx*start offsets chromosome-local positions by where the chromosome begins in the
		// view.
		final double tx = global2view.getTranslateX() + sx*start;
		final double ty = global2view.getTranslateY();
		
		CompVisEntry e = cvm.currentEntry();
		ColorViewSettings c = cvm.currentEntry().colors;
		
		Pair.Of<ValuedRegionList<Integer>> ups = e.ups().get(chrom);
		drawDifferences(g, sx, tx, sy, ty, ups.first, ups.second, c.up);

		Pair.Of<ValuedRegionList<Integer>> downs = e.downs().get(chrom);
		// Negating the y scale mirrors the down differences below the baseline ty.
		drawDifferences(g, sx, tx, -sy, ty, downs.first, downs.second, c.down);
	}

	/**
	 * Regions of the two lists are paired by index and only the first list's coordinates are used,
	 * so both lists need the same region boundaries.
	 */
	private void drawDifferences(Graphics2D g, final double sx,
			final double tx, final double sy, final double ty,
			ValuedRegionList<Integer> first, ValuedRegionList<Integer> second,
			Color color) {
		g.setColor(color);
		if (first.size() != second.size()) {
			throw new IllegalArgumentException();
		}
		
		// This is the right edge of the clip in pixels; drawing clamps to it or stops past it.
		int width = g.getClipBounds().x + g.getClipBounds().width;
		int oldX = 0;
		int oldY = 0;
		
		boolean started = false;
		for (int i = 0; i < first.size(); ++i) {
			ValuedRegion<Integer> w1 = first.get(i);
			ValuedRegion<Integer> w2 = second.get(i);
			double mappedStart = sx*(w1.start()) + tx;
			double mappedEnd = sx*(w1.end()) + tx;
			
			if (!started) {
				if (mappedEnd < 0) { /* pass intervals that are completely outside of the view window */
					continue;
				}
				if (mappedStart < 0) {
					mappedStart = 0; /* truncate intervals from the left */
				}
				started = true;
			}
			
			// Regions are assumed ordered by start, so once one begins past the clip's right edge nothing
			// later is visible.
			if (Math.floor(mappedStart) > width) {
				return;
			}
			
			if (mappedEnd > width) { /* truncate intervals from the right */
				mappedEnd = width;
			}
			
			int x1 = (int) Math.round(mappedStart);
			int x2 = (int) Math.round(mappedEnd);
			
			// The frequency difference is scaled to pixels: with firstCount 10, secondCount 20 and
			// values 4 and 5, the step sits 0.4 - 0.25 = 0.15 times sy from ty.
			int y = (int) (sy*(w1.getValue() / (double) cvm.compRes().firstCount - w2.getValue() / (double) cvm.compRes().secondCount) + ty);

			// The first drawn step rises from the baseline, and each later step is joined to the
			// end of the previous one.
			if (oldX > 0) {
				g.drawLine(oldX, oldY, x1, y);
			} else {
				g.drawLine(x1, (int) ty, x1, y);
			}
			g.drawLine(x1, y, x2, y);

			if (oldX > x1) {
				System.err.println(w1);
				System.err.println(first.get(i - 1));
				System.err.println(oldX);
				System.err.println(x1);
				throw new IllegalStateException();
			}

			oldX = x2;
			oldY = y;
		}
	}
}

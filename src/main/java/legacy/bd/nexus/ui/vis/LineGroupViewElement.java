/*
 * Draws groups of constant-value threshold lines along each chromosome, either horizontally or
 * vertically. Subclasses supply the value range through lowHigh, which boundingBox pads by 2% on
 * each side, and the per-chromosome RegionBasedLines. paintChrom, called by
 * OrganismViewElement.paint for each chromosome drawn, shifts every region by the chromosome's
 * start and draws each of its lines with that line's colour and stroke. End points are clamped
 * into the update region before conversion to int.
 */
package legacy.bd.nexus.ui.vis;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.Pair;

public abstract class LineGroupViewElement extends OrganismViewElement {
	/**
	 * Chooses the axis that carries threshold values: x when true, y when false.
	 */
	boolean vertical;

	LineGroupViewElement(OrganismInfo org, boolean verticalOrientation) {
		super(org);
		vertical=verticalOrientation;
	}
	
	@Override
	public Rectangle2D boundingBox() {
		//get the low/high
		Pair<Double,Double> bounds=lowHigh();
		if (bounds==null) return null;
		// Min and max make the order of the pair irrelevant. Example: a range of -1..1 gives gap 2
		// and padding 0.04, so the value axis runs from -1.04 over 2.08, while the other axis is a
		// nominal 1 to 2.
		double lowVal=Math.min(bounds.first, bounds.second);
		double highVal=Math.max(bounds.first, bounds.second);
		double gap=highVal-lowVal;
		double buffer=.02; // edge buffer
		if (vertical) {
			return new Rectangle2D.Double(lowVal-buffer*gap, 1,
					gap*(1+2*buffer), 1);
		} else {
			return new Rectangle2D.Double(1,lowVal-buffer*gap,
					1, gap*(1+2*buffer));			
		}
	}
	@Override
	protected void paintChrom(Graphics2D g, AffineTransform global2view,
			Rectangle viewRect, Rectangle updateRegion, String chrom,
			double start, double end) {
		// Line end points are clamped to the update region so that the
		// view coordinates stay within the int range.
		double sx=global2view.getScaleX();
		double sy=global2view.getScaleY();
		double tx=global2view.getTranslateX();
		double ty=global2view.getTranslateY();

		ViewLimits viewLimits = new ViewLimits(updateRegion);
		
		RegionBasedLines[] linesRegions = getRegionBasedLines(chrom);
		for (RegionBasedLines linesRegion : linesRegions) {
			// Region offsets are relative to the chromosome, so adding start places them correctly
			// when the whole genome is laid out.
			double linesRegionStart = start + linesRegion.getStart();
			double linesRegionEnd = start + linesRegion.getEnd();
			
			for (ThresholdLine thresholdLine : linesRegion.getLines()) {
				drawLine(g, viewLimits, thresholdLine, sx, sy, tx, ty, linesRegionStart, linesRegionEnd);
			}
		}
	}
	
	protected abstract List<ThresholdLine> getLines(String chrom);
	protected abstract RegionBasedLines[] getRegionBasedLines(String chrom);
	
	protected abstract Pair<Double,Double> lowHigh();
	private void drawLine(Graphics2D g, ViewLimits viewLimits, ThresholdLine line,
			double sx, double sy, double tx, double ty, double start, double end) {
		g.setColor(line.getColor());
		g.setStroke(line.getStroke());
		if (vertical) {
			// Only the scale and translation of the transform are used; any rotation or shear is
			// ignored.
			int low=viewLimits.clampY(sy*start+ty);
			int high=viewLimits.clampY(sy*end+ty);
			
			int pos = viewLimits.clampX(sx*line.getVal()+tx);
			
			g.drawLine(pos, low, pos, high);
		} else {
			int low=viewLimits.clampX(sx*start+tx);
			int high=viewLimits.clampX(sx*end+tx);
			
			int vertPosition = viewLimits.clampY(sy*line.getVal()+ty);
			g.drawLine(low, vertPosition, high, vertPosition);
		}
	}
	
	private static class ViewLimits {
		private final double minX;
		private final double maxX;
		private final double minY;
		private final double maxY;

		ViewLimits(Rectangle view) {
			// Limits are also held within 0..Integer.MAX_VALUE, so the int cast after rounding
			// cannot overflow; e.g. an x of 1e12 becomes maxX.
			this.minX = Math.max(view.getMinX(), 0);
			this.maxX = Math.min(view.getMaxX(), Integer.MAX_VALUE);
			this.minY = Math.max(view.getMinY(), 0);
			this.maxY = Math.min(view.getMaxY(), Integer.MAX_VALUE);
		}

		private int clampX(double x) {
			return (int) Math.round(Math.max(minX, Math.min(x, maxX)));
		}

		private int clampY(double y) {
			return (int) Math.round(Math.max(minY, Math.min(y, maxY)));
		}
	}
}

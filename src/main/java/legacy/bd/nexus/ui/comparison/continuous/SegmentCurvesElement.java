/*
 * Draws each valued region of a comparison as two thin horizontal bars, one at its in value and
 * one at its out value. When a region's std is not NaN, a translucent band of plus or minus the
 * std is drawn around each bar. The constructor scans every region once to fix a vertical range,
 * which boundingBox reports as world coordinates for the whole genome or for the current
 * chromosome. paintChrom maps region positions into view space and hands each region to
 * drawSegment. toolTip returns the entry name or the in and out values under the mouse.
 */
package legacy.bd.nexus.ui.comparison.continuous;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.ui.vis.OrganismViewElement;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

public class SegmentCurvesElement<T extends ContinuousComparisonValue> extends OrganismViewElement {
	/**
	 * Keeps one to two decimals, e.g. 3.14159 prints as "3.14" and 2 prints as "2.0".
	 */
	private static DecimalFormat df = new DecimalFormat("##0.0#");
	
	/**
	 * Grey at 15% alpha, so where the in and out bands overlap the fill is painted twice and looks
	 * darker.
	 */
	private Color stdColor = new Color(0.3f, 0.3f, 0.3f, 0.15f);
	
	private ValuedGenome<T> regions;
	private Color inColor;
	private Color outColor;
		
	private double minimum;
	private double maximum;
	
	private String name;

	public SegmentCurvesElement(Organism organism, ContinuousComparisonEntry<T> info) {
		super(organism);
		this.name = info.name;
		this.inColor = info.inColor;
		this.outColor = info.outColor;
		this.regions = info.values;
		
		// Starting at the infinities lets the first region set both bounds.
		minimum = Double.POSITIVE_INFINITY;
		maximum = Double.NEGATIVE_INFINITY;
		
		ValuedRegionList<T> allRegions = regions.allRegions();
		for(ValuedRegion<T> v: allRegions) {
			T minfo = v.getValue();
			minimum = Math.min(minimum, minfo.visualLow());
			maximum = Math.max(maximum, minfo.visualHigh());
		}
		
		// With no regions both bounds would stay infinite, so a fixed range of -1 to 1 is used
		// instead.
		if(allRegions.size() == 0) {
			minimum = -1;
			maximum = 1;
		}
		
		// Pads the range by 2% on each side, e.g. min 0 and max 10 give span 10, delta 0.2 and a
		// range of -0.2 to 10.2.
		double span = maximum - minimum;
		double delta = 0.02 * span;
		minimum -= delta;
		maximum += delta;
	}
	
	/**
	 * Spans x from 0 to the genome size, or to the chromosome size when one is selected, and y
	 * over the padded value range.
	 */
	public Rectangle2D boundingBox() {
		String chrom = getChromosome();
		if(chrom == null) {
			return new Rectangle2D.Double(0.0, minimum, organism.genomeSize(), maximum - minimum);
		} else {
			ChromosomeInfo info = organism.getChromosome(chrom);
			return new Rectangle2D.Double(0.0, minimum, info.size, maximum - minimum);
		}
	}
	
	protected void paintChrom(Graphics2D g, AffineTransform global2view, Rectangle viewRect, Rectangle updateRegion, String chrom, double start, double end) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		// Only the scale and translation of the transform are used. Folding sx * start into tx
		// shifts region positions by the chromosome start, e.g. start 1000, region at 50, sx 0.1
		// and translate 5 give x = 5 + 100 + 5 = 110.
		double sx = global2view.getScaleX();
		double tx = global2view.getTranslateX() + sx * start;
		double sy = global2view.getScaleY();
		double ty = global2view.getTranslateY();
		

		
		// Every region of the chromosome is drawn, whatever updateRegion covers.
		for(ValuedRegion<T> val: regions.get(chrom)) {
			drawSegment(g, val, sx, tx, sy, ty);
		}
	}
	
	private void drawSegment(Graphics2D g, ValuedRegion<T> val, double sx, double tx, double sy, double ty) {
		g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
		T info = val.getValue();
		
		double low = val.start() * sx + tx;
		double high = val.end() * sx + tx;
		double inLoc = info.inValue() * sy + ty;
		double outLoc = info.outValue() * sy + ty;
		
		
		// draw standard deviation if present
		double std = info.getStd();
		if(!Double.isNaN(std)) {
			double inLow = (info.inValue() - std) * sy + ty;
			double inHigh = (info.inValue() + std) * sy + ty;
			double outLow = (info.outValue() - std) * sy + ty;
			double outHigh = (info.outValue() + std) * sy + ty;
			
			Rectangle2D inrect = new Rectangle2D.Double();
			// setFrameFromDiagonal orders the corners itself, so a negative y scale still yields a
			// rectangle with positive height.
			inrect.setFrameFromDiagonal(low, inLow, high, inHigh);
			Rectangle2D outrect = new Rectangle2D.Double();
			outrect.setFrameFromDiagonal(low, outLow, high, outHigh);
			

			g.setColor(stdColor);
			g.fill(inrect);
			g.fill(outrect);
		}
		
		// draw segment
		g.setColor(inColor);
		// Each bar is one unit tall, centred on the value's view y and spanning the region's
		// width.
		g.fill(new Rectangle2D.Double(low, inLoc - 0.5, high - low, 1.0));
		g.setColor(outColor);
		g.fill(new Rectangle2D.Double(low, outLoc - 0.5, high - low, 1.0));
	}
	
	public String toolTip(ContinuousMouseEvent e) {
		double loc = e.getX();
		
		ViewerPanel vp = (ViewerPanel)e.getComponent();
		// A position left of the plotted area returns the entry name instead of values.
		if(loc < vp.getView().globalRect().getMinX()) {
			return name;
		}
		
		// One view pixel expressed in world units, e.g. a scale of 0.01 per base gives a tolerance
		// of 100 bases.
		double tolerance = 1 / e.worldToView().getScaleX();
		
		ChromosomeRegion r = organism.pointToRegion(getChromosome(), loc);
		ValuedRegionList<T> vals = regions.getOverlapping(r, tolerance);
		
		// Only the first overlapping region is reported, as HTML so the two values sit on separate
		// lines; null means there is no tooltip text.
		if(vals.size() > 0) {
			T info = vals.get(0).getValue();
			return "<html>"+
				"in  :" + df.format(info.inValue()) + "<br>" +
				"out :" + df.format(info.outValue()) + "</html>";
		} else {
			return null;
		}
	}
	
}

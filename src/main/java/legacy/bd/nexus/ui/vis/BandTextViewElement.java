/*
 * Draws a one-line label naming the bands at both ends of the interval model's current low..high
 * range, centred over the range's midpoint and slid sideways so it stays inside the view region.
 * Each paint reads the interval afresh. Each end is turned into a chromosome short name plus band
 * name, and the two are joined with " - " only when they differ. The chromosome given to
 * setChromosome is the name passed to the organism for every lookup.
 */
package legacy.bd.nexus.ui.vis;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.continuous.ContinuousIntervalModel;

public class BandTextViewElement extends GenomeChromosomeViewElementAdapter {
	private OrganismInfo organism;
	private String chrom;
	private ContinuousIntervalModel interval;
	
	public BandTextViewElement(OrganismInfo org,
			ContinuousIntervalModel intervalModel) {
		organism=org;
		interval=intervalModel;
	}

	public void setChromosome(String chromosome) {
		chrom=chromosome;
	}

	public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion,
			Rectangle updateRegion) {
		double low=interval.getLow();
		double high=interval.getHigh();
		String lowBand=getBand(low);
		String highBand=getBand(high);
		String fullMessage;
		if (lowBand.equals(highBand)) {
			fullMessage=lowBand;
		} else {
			fullMessage=lowBand+" - "+highBand;
		}
		double globalLoc=(low+high)/2.0;
		// Only the scale and translation of the transform are applied, so any rotation or shear is
		// ignored; e.g. scale 2, translate 10 and midpoint 50 give x=110.
		double viewLoc=global2view.getScaleX()*globalLoc+global2view.getTranslateX();
		// keep the centered text inside the view region
		FontRenderContext frc=g.getFontRenderContext();
		Rectangle2D bounds=g.getFont().getStringBounds(fullMessage, frc);
		double halfWidth=bounds.getWidth()/2.0;
		double actualLoc;
		// The right-edge test runs first, so text that would cross both edges is right-aligned.
		// Text near the left edge is left-aligned, and anything else is centred.
		if (viewLoc+halfWidth>=viewRegion.getMaxX()) {
			actualLoc=viewRegion.getMaxX()-2.0*halfWidth;
		} else 
			if (viewLoc-halfWidth <viewRegion.getMinX()) {
				actualLoc=viewRegion.getMinX();
			} else {
				actualLoc=viewLoc-halfWidth;
			}
		g.setColor(Color.BLACK);
		// The hints are saved and restored so that turning on text antialiasing does not carry
		// over into later painting on the same Graphics.
		RenderingHints hints=g.getRenderingHints();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// The baseline sits at the font ascent, so the top of the text lines up with y=0 of the
		// surface, not with viewRegion's top.
		g.drawString(fullMessage, (float)actualLoc, g.getFontMetrics().getAscent());
		g.setRenderingHints(hints);

	}


	private String getBand(double loc) {
		// Finds the region holding loc on the current chromosome, then uses that region's
		// chromosome index and start to join the chromosome's short name with the band name at
		// that start.
		ChromosomeRegion r=organism.pointToRegion(chrom, loc);
		ChromosomeInfo chromInfo=organism.chromosomes()[r.chromosome()];
		return chromInfo.shortName()+chromInfo.getBandName(r.start());

	}
}

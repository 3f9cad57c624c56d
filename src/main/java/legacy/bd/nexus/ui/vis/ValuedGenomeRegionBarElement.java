/*
 * Fills a band between two fixed data heights for each region of the current chromosome, coloured
 * by its integer zygosity call. paintChrom maps each region's corners through the view transform,
 * then asks selectPaint for the paint. By default selectPaint falls back to selectColor.
 */
package legacy.bd.nexus.ui.vis;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.SNPSegConstants;
import legacy.bd.nexus.ui.UIConstants;

public class ValuedGenomeRegionBarElement extends OrganismViewElement {
	protected ValuedGenome<Integer> values;
	Color homoColor = UIConstants.HOMOZYGOUS_COLOR;
	Color imbalanceColor = UIConstants.ALLELE_IMBALANCE_COLOR;
	Color missingColor = UIConstants.MISSING_COLOR;
	/**
	 * The low and high heights are in data units and are mapped through the view transform at
	 * paint time.
	 */
	double lowY;
	double highY;
	
	public ValuedGenomeRegionBarElement(OrganismInfo org, 
			ValuedGenome<Integer> data, double low, double high) {
		super(org);
		values = data;
		lowY = low;
		highY = high;
	}

	@Override
	protected void paintChrom(
			Graphics2D g,
			AffineTransform global2view, 
			Rectangle viewRect,
			Rectangle updateRegion, 
			String chrom, 
			double start, 
			double end) 
	{
		for(ValuedRegion<Integer> r : values.get(chrom)) {
			// The half-unit widening on each side gives even a single-position region a full unit
			// of width.
			Point2D p1 = global2view.transform(new Point2D.Double(start + r.start() - 0.5, lowY), null);
			Point2D p2 = global2view.transform(new Point2D.Double(start + r.end() + 0.5, highY), null);
			g.setPaint(selectPaint(r.getValue(), p1.getX(), p1.getY(), p2.getY()));
			g.fill(createVisibleRect(p1.getX(), p1.getY(), p2.getX(), p2.getY()));
		}
	}

	/**
	 * Receives the band's left x and its top and bottom view y, so an override can return a paint
	 * that depends on position.
	 */
	protected Paint selectPaint(int callValue, double x, double y1, double y2) {
		return selectColor(callValue);
	}

	protected Color selectColor(int val) {
		if(val == SNPSegConstants.MISSING) return missingColor;
		if(val == SNPSegConstants.HOMOZYGOUS) return homoColor;
		if(val == SNPSegConstants.IMBALANCE) return imbalanceColor;
		// Any call value other than missing, homozygous or imbalance stops painting with an
		// exception.
		throw new IllegalArgumentException("Bad zygosity value :"+val);
	}

}

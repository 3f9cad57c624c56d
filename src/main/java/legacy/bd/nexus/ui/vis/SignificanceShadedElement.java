/*
 * Shades the columns of a chromosome view where a region of the sample aggregate reaches the
 * p-value cutoff: gains are shaded above the baseline and losses below it. Each call to
 * getRectangles reads the current p-values and cutoff from the display model, splits the up and
 * down region lists at the centromere, and converts each passing region into a view-space
 * rectangle. The element registers itself on the cutoff model in its constructor, so any change to
 * the cutoff triggers a repaint through broadcast.
 */
package legacy.bd.nexus.ui.vis;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.significance.ContinuousSTAC;
import legacy.bd.nexus.ui.CGHDisplayModel;

public class SignificanceShadedElement extends ShadingBarsElement implements ChangeListener {
	CGHDisplayModel model;

	public SignificanceShadedElement(CGHDisplayModel displayModel) {
		super(displayModel.organism());
		this.model = displayModel;
		model.pvalueCutoffModel().addChangeListener(this);
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		broadcast(true);
	}

	@Override
	protected List<Rectangle2D> getRectangles(
			String chrom, 
			double offset, 
			Rectangle viewRect, 
			AffineTransform global2view) 
	{
		ContinuousSTAC stac = model.getPValues();
		// With no p-values computed yet, nothing is shaded for any chromosome.
		if(stac == null) return new ArrayList<Rectangle2D>();
		int chr = ChromosomeRegion.chrToIndex(chrom);
		ContinuousSTAC.PVal upP = stac.getUp(chr);
		ContinuousSTAC.PVal downP = stac.getDown(chr);
		double pvalueThresh = model.pvalueCutoffModel().getValue();
		double centromere = model.organism().getChromosome(chrom).centromereLocation();
		// Splitting before testing means a region that spans the centromere gets a separate
		// p-value for each arm.
		ValuedRegionList<Integer> ups = splitAtCentromere(model.sampleAggregate().up.get(chrom), centromere);
		ValuedRegionList<Integer> downs = splitAtCentromere(model.sampleAggregate().down.get(chrom), centromere);
		
		double sx = global2view.getScaleX();
		double tx = global2view.getTranslateX();
		// The vertical translation is used as the view y of the baseline, so up bars run from the
		// top of the view down to it.
		double ty = global2view.getTranslateY();
		List<Rectangle2D> results = new ArrayList<Rectangle2D>();
		for(ValuedRegion<Integer> vr : ups) {
			ChromosomeRegion r = vr.getRegion();
			double pv = upP.pvalue(r.start(), r.end(), vr.getValue());
			// A p-value exactly equal to the cutoff counts as significant.
			if(pv <= pvalueThresh) {
				double start = sx * (r.start()+offset) + tx;
				double end = sx * (r.end()+offset) + tx;
				// Narrow regions stay visible: with sx 0.001, a 500-base region is 0.5 pixels wide
				// and is widened to 1.
				double width = Math.max(end - start, 1);
				results.add(new Rectangle2D.Double(start, viewRect.y, width, ty - viewRect.y));
			}
		}
		for(ValuedRegion<Integer> vr : downs) {
			ChromosomeRegion r = vr.getRegion();
			double pv = downP.pvalue(r.start(), r.end(), vr.getValue());
			if(pv <= pvalueThresh) {
				double start = sx * (r.start()+offset) + tx;
				double end = sx * (r.end()+offset) + tx;
				double width = Math.max(end - start, 1);
				// Down bars run from the baseline to the bottom edge of the view.
				results.add(new Rectangle2D.Double(start, ty, width, viewRect.getMaxY() - ty));
			}
		}
		return results;
	}
	
	private ValuedRegionList<Integer> splitAtCentromere(
			ValuedRegionList<Integer> vals,
			double centromere) 
	{
		// One slot beyond the input size covers the single region that can straddle the
		// centromere.
		ValuedRegionListBuilder<Integer> result = ValuedRegionLists.create(vals.size()+1);
		for(ValuedRegion<Integer> w : vals) {
			ChromosomeRegion r = w.getRegion();
			// Only a strict straddle splits; a region that starts or ends exactly at the
			// centromere is copied unchanged. For example, 10–50 with the centromere at 30 becomes
			// 10–30 and 30–50, both with the original value.
			if(r.start() < centromere && centromere < r.end()) {
				result.add(
						ValuedRegions.create(
								new ChromosomeRegion(
										r.chromosome(),
										r.start(),
										centromere),
								w.getValue()));
				result.add(
						ValuedRegions.create(
								new ChromosomeRegion(
										r.chromosome(),
										centromere,
										r.end()),
								w.getValue()));
			} else {
				result.add(w);
			}
		}
		return result.extract();
	}
}

/*
 * Renders each sample row as two tracks sharing one axis: copy-number classification bars above
 * zero and zygosity classification bars below it. getViewElement builds the scene per sample from
 * two maps keyed by sample. dataToolTip uses the pointer's y side of the axis to choose which map
 * to query, and lists the classifications of calls overlapping the pointer.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.nexus.ui.sampledrilldown.CallInfo;
import legacy.bd.nexus.ui.vis.OrganismViewElement;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.util.StringUtil;

/**
 * Shows the call classifications of each sample, copy number calls above
 * the axis and zygosity calls below it.
 */
public class CallClassificationCellRenderer extends CGHSampleListCellRenderer {
    private Map<Sample,ValuedGenome<CallInfo>> cnMap;
    private Map<Sample,ValuedGenome<CallInfo>> zygosityMap;

	public CallClassificationCellRenderer(OrganismInfo organism, int leftLabelInset,
			ViewElement backgroundViewElement, List<ButtonModel> factors,
			Map<String, Map<String, Color>> colors,
			Map<Sample, ValuedGenome<CallInfo>> cnMap,
			Map<Sample, ValuedGenome<CallInfo>> zMap) {
		super(organism, leftLabelInset, backgroundViewElement, factors, colors);
		this.cnMap = cnMap;
		this.zygosityMap = zMap;
		getView().setGlobalYRange(-1.0,1.0);
	}
	protected ViewElement getViewElement(Sample elem) {
		List<ViewElement> views = new ArrayList<ViewElement>();
		// An invisible rectangle spanning y from -2.5 to 2.5 sets the scene's extent, keeping bar
		// tracks placed the same in every row.
		views.add(new EmptyViewElement(new Rectangle2D.Double(0.0, -2.5,1.0, 5.0)));
		views.add(new InfiniteLineElement(0.0, 0.0, 1.0, 0.0, Color.BLACK));

		// Copy-number bars occupy y 0 to 0.5 and zygosity bars y -0.5 to -0.25; a sample missing
		// from a map gets a bars element with null values, which paints nothing.
		CallInfoValuedGenomeBarsElement bars = new CallInfoValuedGenomeBarsElement(organism, cnMap.get(elem), 0.0, 0.5);
		bars.setChromosome(chromosome);
		views.add(bars);
		
		CallInfoValuedGenomeBarsElement zygosityBars = new CallInfoValuedGenomeBarsElement(organism, zygosityMap.get(elem), -0.5, -0.25);
		zygosityBars.setChromosome(chromosome);
		views.add(zygosityBars);

		return new SceneElement(views);
	}
	protected String dataToolTip(double x, double y) {
	    ChromosomeRegion r = organism.pointToRegion(chromosome, x);
	    ValuedRegionList<CallInfo> vrList;
	    // Negative y means the pointer is below the axis, over the zygosity track.
	    if (y < 0) {
	    	ValuedGenome<CallInfo> zygInfo = zygosityMap.get(currentElement);
	    	if (zygInfo != null) {
	    	   vrList = zygInfo.getOverlapping(r);
	    	} else {
	    		vrList = null;
	    	}
	    } else {
	    	vrList = cnMap.get(currentElement).getOverlapping(r);
	    }
	    if (vrList == null || vrList.isEmpty()) {
	        return null;
	    } else {
	    	ArrayList<String> list = new ArrayList<String>();
	    	for (ValuedRegion<CallInfo> vr:vrList) {
	    		String val = vr.getValue().getClassification();
	    		// Null or empty classifications are dropped, so overlapping calls yield a
	    		// comma-separated list of only named classes.
	    		if (val != null && !"".equals(val)) {
	    			list.add(vr.getValue().getClassification());
	    		}
	    	}
	       return StringUtil.separate(list,", ");
	    }

	    
	}
	/**
	 * Paints one chromosome's valued regions as filled rectangles between y1 and y2, colored by
	 * classification.
	 */
	private class CallInfoValuedGenomeBarsElement extends OrganismViewElement {
		private ValuedGenome<CallInfo> values;
		private double y1;
		private double y2;
		
		public CallInfoValuedGenomeBarsElement(OrganismInfo org, ValuedGenome<CallInfo> vals, double yStart, double yEnd) {
			super(org);
			this.values = vals;
			this.y1 = yStart;
			this.y2 = yEnd;
		}
		protected void paintChrom(Graphics2D g, AffineTransform global2view,
				Rectangle viewRect, Rectangle updateRegion, String chrom,
				double start, double end) {
			if (values == null) { return; }
			for (ValuedRegion<CallInfo> r : values.get(chrom)) {
				CallInfo val = r.getValue();
				if (val != null) {
					g.setColor(DisplayOptions.getInstance().getClassificationColorMap().get(val.getClassification()));
					// Region positions are offset by the chromosome's global start, so each
					// rectangle lands at its place along the whole genome axis.
					Point2D p1 = global2view.transform(new Point2D.Double(start + r.start(), y1), null);
					Point2D p2 = global2view.transform(new Point2D.Double(start + r.end(), y2), null);
					g.fill(createVisibleRect(p1.getX(), p1.getY(), p2.getX(), p2.getY()));
				}
			}
		}
		
	}

}

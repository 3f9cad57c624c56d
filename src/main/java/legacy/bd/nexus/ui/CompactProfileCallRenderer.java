/*
 * Draws each sample as a compact strip of colored bars. getViewElement looks up the sample's call
 * data in the profiles map and wraps a bars element in a scene for the inherited list cell
 * renderer. The bars element walks the regions of one chromosome, maps each integer value to a
 * color and fills each region's span from y 0 to y 1. The constructor fixes 0 to 1 as the global Y
 * range. The hasZygosity flag, set once at construction, decides both which genome is drawn and
 * how its values map to colors.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonModel;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.data.CallConstants;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.SampleData;
import legacy.bd.nexus.ui.vis.OrganismViewElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewElement;

/**
 * Renders a genome in compact call mode, coloring each region by its
 * copy number call or, if zygosity is shown, by its zygosity value.
 */
public class CompactProfileCallRenderer extends CGHSampleListCellRenderer {

	private Map<Sample,SampleData> profiles;
	private boolean hasZygosity;

	public CompactProfileCallRenderer(OrganismInfo organism, Map<Sample,SampleData> callProfiles, 
					  int leftLabelInset, ViewElement backgroundViewElement,
					  List<ButtonModel> factors, Map<String,Map<String,Color>>colors,
					  boolean hasZygosity) {
		super(organism,leftLabelInset, backgroundViewElement, factors,colors);
		this.profiles = callProfiles;
		this.hasZygosity = hasZygosity;
		// Bars are drawn from y 0 to y 1, so this range makes each bar fill the full row height.
		getView().setGlobalYRange(0.0,1.0);
	}


	protected ViewElement getViewElement(Sample elem) {
		// Every sample passed in needs an entry in profiles; a missing one gives null data, which
		// fails when its cn or zygosity field is read below.
		SampleData data = profiles.get(elem);
		List<ViewElement> views = new ArrayList<ViewElement>();
		// With zygosity shown the zygosity genome is drawn, otherwise the copy number calls; the
		// same flag goes to the element so selectColor reads the values in the matching scheme.
		CompactValuedGenomeBarsElement bars
			= new CompactValuedGenomeBarsElement(organism,
							     !hasZygosity ? data.cn : data.zygosity,
							     hasZygosity);
		bars.setChromosome(chromosome);
		views.add(bars);

		return new SceneElement(views);
	}

	private class CompactValuedGenomeBarsElement extends OrganismViewElement {
		ValuedGenome<Integer> values;
		boolean hasZygosity;

		
		CompactValuedGenomeBarsElement(OrganismInfo org, ValuedGenome<Integer> vals,
					       boolean hasZygosity) {
			super(org);
			values = vals;
			this.hasZygosity = hasZygosity;

		}

		protected void paintChrom(Graphics2D g, AffineTransform global2view,
				Rectangle viewRect, Rectangle updateRegion, String chrom, 
					  double start, double end) {
			// Region positions are offset by start, so a region 100 to 200 with start 5000 covers
			// 5100 to 5200. Regions whose value has no color are skipped, leaving the background
			// visible.
			for (ValuedRegion<Integer> r : values.get(chrom)) {
				Color color = selectColor(r.getValue());
				if (color == null) {
					continue;
				} else {
					g.setColor(color);
				}
		    // The two corners take y 0 and 1, so after transforming into view pixels each bar
		    // covers the whole Y range.
		    Point2D p1 = global2view.transform(new Point2D.Double(start+r.start(), 0), null);
		    Point2D p2 = global2view.transform(new Point2D.Double(start+r.end(), 1), null);
		    g.fill(createVisibleRect(p1.getX(), p1.getY(), p2.getX(), p2.getY()));	
			}
		}

		/**
		 * In zygosity mode 0, 1 and 3 map to the missing, homozygous and allelic imbalance colors,
		 * and any other value throws IllegalArgumentException out of painting. In call mode gain,
		 * high gain, loss and big loss get colors, and any other value returns null, which
		 * paintChrom treats as nothing to draw.
		 */
		private Color selectColor(int val) {
			Color color;
			if (hasZygosity) {
				if (val == 0) {
		  			color = UIConstants.MISSING_COLOR;
		  		} else if (val == 1) {
		  			color = UIConstants.HOMOZYGOUS_COLOR;
		  		} else if (val == 3) {
		  			color = UIConstants.ALLELE_IMBALANCE_COLOR;
		  		} else {
		  			throw new IllegalArgumentException("Bad zygosity value :" + val);
		  		}

			} else {
				if (CallConstants.GAIN == val) {
					color = UIConstants.INSERTION_COLOR;	
				} else if (CallConstants.HIGH_GAIN == val) {
					color = UIConstants.DARK_INSERTION_COLOR;
				} else if (CallConstants.LOSS == val) {
					color = UIConstants.DELETION_COLOR;
				} else if (CallConstants.BIG_LOSS == val){
					color = UIConstants.DARK_DELETION_COLOR;
				} else {
					color = null;
				}

			}
			return color;
		}
	}
}

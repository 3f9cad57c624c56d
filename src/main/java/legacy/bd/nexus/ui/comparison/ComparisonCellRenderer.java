/*
 * Renders one list row per comparison group, showing that group's multiplexed profile element over
 * a black line element at zero, in a vertical range of -1 to 1. Row names carry the group's sample
 * count, and the tooltip reports the frequency at the pointer for the up or down side of the
 * current entry.
 */
package legacy.bd.nexus.ui.comparison;

import java.awt.Color;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.ui.CGHListCellRenderer;
import legacy.bd.nexus.ui.vis.GenomeChromosomeViewElement;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.util.Pair;

public class ComparisonCellRenderer extends CGHListCellRenderer<String> {

	CompVisManager cvm;
	GenomeChromosomeViewElement firstElement;
	GenomeChromosomeViewElement secondElement;

	public ComparisonCellRenderer(Organism org, CompVisManager cvMan, int leftLabelInset,
			ViewElement backgroundViewElement, List<ButtonModel> factors,
			Map<String, Map<String, Color>> colors) {
		super(org, leftLabelInset, backgroundViewElement, factors, colors, false);
		getView().setGlobalYRange(-1, 1);
		this.cvm = cvMan;
		this.firstElement = cvm.profileElement(cvm.compRes().firstAgg);
		this.secondElement = cvm.profileElement(cvm.compRes().secondAgg);
	}

	@Override
	protected ViewElement getViewElement(String elem) {
		GenomeChromosomeViewElement e;
		// Any row other than the comparison's left name gets the second group's element.
		if (elem.equals(cvm.compRes().comparison().getLeftName())) {
			e = firstElement;
		} else {
			e = secondElement;
		}
		e.setChromosome(chromosome);
		return new SceneElement(e, 
				new InfiniteLineElement(0, 0, 1, 0, Color.BLACK));
	}

	@Override
	protected String getName(String elem) {
		if (elem.equals(cvm.compRes().comparison().getLeftName())) {
			// A left row named A with firstCount 12 is labelled (12) A.
			return "(" + cvm.compRes().firstCount + ") " + elem;
		} else {
			return "(" + cvm.compRes().secondCount +") " + elem;
		}
	}

	@Override
	protected Map<String, String> getFactors(String elem) {
		return null;
	}
	
	@Override
	public String getToolTip(int xpixels, double x, double y) {
		/* Label area */
		if (xpixels < leftInset) {
			return currentElement.toString();
		}
		
		CompVisEntry e = cvm.currentEntry();
		
		Map<String, Pair.Of<ValuedRegionList<Integer>>> groups;
		// The upper half of the row reads the ups and the lower half the downs, matching the
		// mirrored plot.
		if (y > 0) {
			groups = e.ups().vals;
		} else {
			groups = e.downs().vals;
		}
		
		ChromosomeRegion region = organism.pointToRegion(chromosome, x);
		
		ValuedRegionList<Integer> intervals;
		int count;
		if (currentElement.equals(cvm.compRes().comparison().getLeftName())) {
			intervals = groups.get(region.chromName()).first;
			count = cvm.compRes().firstCount;
		} else {
			intervals = groups.get(region.chromName()).second;
			count = cvm.compRes().secondCount;
		}
		
		/* To get values right at point, need to send it a point-sized thing */
		
		ChromosomeRegion targetRegion = new ChromosomeRegion(region.chromosome(), region.start(), region.start() + 1.0 / getView().getScaleX());
		double value = ValuedRegionLists.getMaxWithin(intervals, targetRegion);
		
		// Shows the largest count within that pixel as a percentage of the group size, so 3 of 12
		// gives 25 before formatting.
		String loc = df.format(100 * value / count) + "%";
		
		return "<html>" + loc + "<br>" + positionString(x) + "</html>";
	}
}

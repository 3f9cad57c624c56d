/*
 * Scores a sample by the copy-number call that covers the inherited location on the inherited
 * chromosome, or 0 when no call covers it or no chromosome is set. A binary search with the
 * inherited region finds the insertion point in the sample's call list. The call at that point and
 * the one before it are the only candidates tested.
 */
package legacy.bd.nexus.ui;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Sample;

public class CNIntervalComparator extends IntervalComparator {
	private CGHResults cghResults;
	
	public CNIntervalComparator(CGHResults results) {
		this.cghResults = results;
	}
	
	protected double computeScore(Sample c) {
		if (chromosome == null) {
			return 0;
		}
		ValuedRegionList<Integer> calls = cghResults.getValues(c).get(chromosome);
		int ind = calls.binarySearch(region);
		if (ind < 0) {
			// A negative result encodes the insertion point as -(point) - 1; this recovers the
			// point.
			ind = -1 - ind;
		}
		ValuedRegion<Integer> highCand = null;
		ValuedRegion<Integer> lowCand = null;
		if (ind >= 0 && ind < calls.size()) {
			highCand = calls.get(ind);
		}
		if (ind - 1 >= 0 && ind - 1 < calls.size()) {
			lowCand = calls.get(ind - 1);
		}
		
		ValuedRegion<Integer> foundRegion;
		// The higher candidate wins when both qualify; each must be on the chromosome and contain
		// location, with both ends inclusive.
		if (highCand != null && highCand.chromosome() == ChromosomeRegion.chrToIndex(chromosome) && highCand.start() <= location && location <= highCand.end()) {
			foundRegion = highCand;
		} else if (lowCand != null && lowCand.chromosome() == ChromosomeRegion.chrToIndex(chromosome) && lowCand.start() <= location && location <= lowCand.end()) {
			foundRegion = lowCand;
		} else {
			foundRegion = null;
		}
		if (foundRegion != null) {
			// Only the sign of the call is used, scaled down by its length: weight 2, value -3
			// over 100..199 gives 2 * -1 / 100 = -0.02.
			return weight * Math.signum(foundRegion.getValue()) / (1.0 + foundRegion.end() - foundRegion.start());
		}
		return 0;
	}
}

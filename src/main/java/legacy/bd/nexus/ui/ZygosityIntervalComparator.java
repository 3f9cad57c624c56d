/*
 * Scores a sample by the homozygous region of that sample that covers the inherited chromosome and
 * location. The covering region is found by binary search, and the score is weight times the sign
 * of the region's value minus 2, divided by the region's length in bases.
 */
package legacy.bd.nexus.ui;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Sample;

public class ZygosityIntervalComparator extends IntervalComparator {
    private CGHResults cghResults;
    
    public ZygosityIntervalComparator(CGHResults results) {
        this.cghResults = results;
    }

    @Override
    protected double computeScore(Sample sample) {
        // With no chromosome set, every sample scores 0.
        if (chromosome == null) return 0;
        ValuedRegionList<Integer> zygosity = cghResults.getHomozygousRegions(sample).get(chromosome);
        int ind = zygosity.binarySearch(region);
        // A negative search result encodes the insertion point as -1 - point, so -3 becomes 2;
        // then only the region at index 2 and the one before it at index 1 can contain location.
        if (ind < 0) ind = (-1 - ind);
        
        ValuedRegion<Integer> highCand = null;
        ValuedRegion<Integer> lowCand = null;
        if (ind >= 0 && ind < zygosity.size()) {
            highCand = zygosity.get(ind);
        }
        if (ind - 1 >= 0 && ind - 1 < zygosity.size()) {
            lowCand = zygosity.get(ind - 1);
        }
        
        ValuedRegion<Integer> foundRegion;
        if (highCand != null && highCand.chromosome() == ChromosomeRegion.chrToIndex(chromosome) && 
                highCand.start() <= location && location <= highCand.end()) {
            foundRegion = highCand;
        } else if (lowCand != null && lowCand.chromosome() == ChromosomeRegion.chrToIndex(chromosome) && 
                lowCand.start() <= location && location <= lowCand.end()) {
            foundRegion = lowCand;
        } else {
            foundRegion = null;
        }
        
        // sign of the deviation from copy number 2, scaled down by the region length
        if (foundRegion != null) {
            // Example: value 3 over 1000..1999 with weight 1 gives 1/1000 = 0.001, value 1 gives
            // -0.001, and value 2 gives 0.
            return weight * Math.signum(foundRegion.getValue() - 2) / (1.0 + foundRegion.end() - foundRegion.start());
        }
        
        return 0;
    }
}

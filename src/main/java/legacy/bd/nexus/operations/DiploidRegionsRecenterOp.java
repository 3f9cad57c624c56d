/*
 * Shifts every log-ratio value so that the median of the values inside the chosen diploid regions
 * becomes zero; baf passes through unchanged. setDiploidRegions must be called before recenter,
 * since the regions field starts null.
 */
package legacy.bd.nexus.operations;

import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.process.SingleChannel;
import legacy.bd.util.Array;
import legacy.bd.util.CompletionException;

public class DiploidRegionsRecenterOp implements Recenter {

    private List<ChromosomeRegion> diploidRegions;

    public void setDiploidRegions(List<ChromosomeRegion> regions) {
        this.diploidRegions = regions;
    }

    /**
     * Equality ignores the region list, so ops with different regions compare equal.
     */
    public boolean equals(Object obj) {
        return obj instanceof DiploidRegionsRecenterOp;
    }

    public int hashCode() {
        return 0x9;
    }

    public SingleChannel recenter(SingleChannel ch) {
        ValuedRegionListBuilder<Double> result = ValuedRegionLists.create();
        // A probe inside two overlapping regions is gathered once per region, so it counts twice
        // in the median.
        for (ChromosomeRegion dr : diploidRegions) {
            result.addAll(ValuedRegionLists.getInside(ch.lrr,dr));
        }
        double[] vals = ValuedRegionLists.extractDoubleValues(result.extract());
        // With no probes inside any region there is no median to take, so recentering fails with a
        // message for the user.
        if (vals.length == 0) {
            throw new CompletionException("Invalid region for diploid centering.\n"+
                                          "No probes were found within the region.\n"+
                                          "Please specify a different region.");
        }
        double med = Array.finiteMedian(vals);
        // The output is built from every probe, not only the diploid ones. Example: if the median
        // is 0.2, a probe at 0.5 becomes 0.3.
        result = ValuedRegionLists.create(ch.lrr.size());
        for (ValuedRegion<Double> r : ch.lrr) {
            result.add(ValuedRegions.create(r.chromosome(),r.start(),r.end(),r.getValue()-med));
        }
        return new SingleChannel(result.extract(), ch.baf);
    }
}

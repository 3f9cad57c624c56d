/*
 * "Median" recenter option, whose op subtracts the median of all lrr values from each value and
 * leaves baf unchanged. Each getOperation call returns a new op, and all ops compare equal.
 */
package legacy.bd.nexus.operations;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexcommon.settings.AbstractOperationType;
import legacy.bd.nexus.process.SingleChannel;
import legacy.bd.util.Array;

public class MedianRecenter extends AbstractOperationType<Recenter> {

    public MedianRecenter() {
        super("Median");
    }

    public Recenter getOperation() {
        return new MedianRecenterOp();
    }

    private static class MedianRecenterOp implements Recenter {
        public boolean equals(Object obj) {
            return obj instanceof MedianRecenterOp;
        }

        public int hashCode() {
            return 0x3;
        }

        public SingleChannel recenter(SingleChannel ch) {
            double[] vals = ValuedRegionLists.extractDoubleValues(ch.lrr);
            double med = Array.finiteMedian(vals);
            // The builder is sized to the input and carries its organism.
            ValuedRegionListBuilder<Double> result = ValuedRegionLists.create(ch.lrr.getOrganism(), ch.lrr.size());
            for (ValuedRegion<Double> r : ch.lrr) {
                result.add(ValuedRegions.create(r.chromosome(),r.start(),r.end(),r.getValue()-med));
            }
            return new SingleChannel(result.extract(),ch.baf);
        }
    }
}

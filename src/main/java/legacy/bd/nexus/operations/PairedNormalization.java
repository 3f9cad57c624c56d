/*
 * Normalizes a tumor channel against a matched normal channel. Log-ratio values become tumor minus
 * normal at regions present in both. B-allele values are kept only where the normal's value falls
 * inside a fixed band. Both steps walk the normal list with a forward-only cursor, so each pass is
 * linear but relies on tumor and normal being sorted in the same region order.
 */
package legacy.bd.nexus.operations;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.process.SingleChannel;
import legacy.bd.util.Misc;

public class PairedNormalization {

    public static SingleChannel normalize(SingleChannel tumor, SingleChannel normal) {
        ValuedRegionList<Double> lrr = diff(tumor.lrr, normal.lrr);
        ValuedRegionList<Double> baf = balleleFilter(tumor.baf, normal.baf);
        return new SingleChannel(lrr, baf);
    }

    /**
     * Regions missing from normal, or whose difference is not finite (for example from a NaN or
     * infinite input), are dropped, so the result can be shorter than tumor.
     */
    private static ValuedRegionList<Double> diff(ValuedRegionList<Double> tumor, ValuedRegionList<Double> normal) {
        // A fresh Traversal is built for each call because its cursor only ever moves forward.
        Traversal<Double> t = new Traversal<Double>(normal);
        ValuedRegionListBuilder<Double> builder = ValuedRegionLists.create();
        for (ValuedRegion<Double> vr : tumor) {
            ChromosomeRegion region = vr.getRegion();
            Double d = t.get(region);
            if (d != null) {
                double val = vr.getValue() - d;
                if (Misc.isFinite(val)) {
                    builder.add(ValuedRegions.create(region, val));
                }
            }
        }
        return builder.extract();
    }

    public static ValuedRegionList<Double> balleleFilter(ValuedRegionList<Double> tumor, ValuedRegionList<Double> normal) {
        // Keep only tumor values at regions where the normal B-allele frequency lies strictly between 0.2 and 0.8
        Traversal<Double> t = new Traversal<Double>(normal);
        ValuedRegionListBuilder<Double> builder = ValuedRegionLists.create();
        for (ValuedRegion<Double> vr : tumor) {
            ChromosomeRegion region = vr.getRegion();
            Double d = t.get(region);
            // A null value means the normal list has no entry for this exact region.
            if (d != null && 0.2 < d && d < 0.8) {
                // The tumor entry is added unchanged; only the normal value decides whether it
                // stays.
                builder.add(vr);
            }
        }
        return builder.extract();
    }

    /**
     * Cursor over a sorted list that answers lookups for regions queried in ascending order; a
     * region ordered before an earlier query can no longer be found.
     */
    private static class Traversal<T> {
        ValuedRegionList<T> entries;
        int currentInd;

        public Traversal(ValuedRegionList<T> e) {
            this.entries = e;
            currentInd = 0;
        }

        public T get(ChromosomeRegion region) {
            // Skip entries ordered before the query; the cursor stops on the first entry not less
            // than it, so a later equal query still matches.
            while (currentInd < entries.size() && entries.get(currentInd).getRegion().compareTo(region) < 0) {
                ++currentInd;
            }
            // Only an exact region match counts; any other entry at the cursor yields null.
            if (currentInd < entries.size() && region.equals(entries.get(currentInd).getRegion())) {
                return entries.get(currentInd).getValue();
            }
            return null;
        }
    }
}

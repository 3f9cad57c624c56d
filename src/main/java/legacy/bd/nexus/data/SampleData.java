/*
 * Pairs a copy-number genome with a zygosity genome, either of which may be null, and converts
 * integer-valued genomes into double-valued ones.
 */
package legacy.bd.nexus.data;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;

public class SampleData {
    public final ValuedGenome<Integer> cn;
    public final ValuedGenome<Integer> zygosity;

    public SampleData(ValuedGenome<Integer> copyNumber, ValuedGenome<Integer> homozygosity) {
        this.cn = copyNumber;
        this.zygosity = homozygosity;
    }

    /**
     * Copies each region of vg with its value widened, so 3 becomes 3.0, in the order allRegions
     * returns them; vg must not be null.
     */
    public static ValuedGenome<Double> createValuedGenome(ValuedGenome<Integer> vg) {
        ValuedRegionList<Integer> regions = vg.allRegions();
        ValuedRegionListBuilder<Double> entries = ValuedRegionLists.create(regions.size());
        for (ValuedRegion<Integer> r : regions) {
            entries.add(ValuedRegions.create(r.getRegion(), r.getValue().doubleValue()));
        }
        return new ValuedGenome<Double>(entries.extract());
    }

    /**
     * Adds the sizes of both genomes, counting a null genome as zero.
     */
    public int size() {
        int result = 0;
        if (cn != null) {
            result += cn.size();
        }
        if (zygosity != null) {
            result += zygosity.size();
        }
        return result;
    }

}

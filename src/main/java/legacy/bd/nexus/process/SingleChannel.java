/*
 * Holds a sample's log-ratio and allele-frequency values together as one channel pair, where
 * neither list is ever null.
 */
package legacy.bd.nexus.process;

import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;

public class SingleChannel {
    public final ValuedRegionList<Double> lrr;
    public final ValuedRegionList<Double> baf;

    public SingleChannel(ValuedRegionList<Double> logRatio, ValuedRegionList<Double> balleleFreq) {
        this.lrr = validate(logRatio);
        this.baf = validate(balleleFreq);
    }

    /**
     * Null becomes an empty list, so readers of lrr and baf need no null checks.
     */
    private static ValuedRegionList<Double> validate(ValuedRegionList<Double> v) {
        if ( v == null ) return ValuedRegionLists.createEmpty();
        return v;
    }
}

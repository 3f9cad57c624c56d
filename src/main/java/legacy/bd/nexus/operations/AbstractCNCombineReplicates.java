/*
 * Collapses values that share a chromosome region into one value per region, using the subclass's
 * computeOperation on each group of replicates. A channel has both its lrr and baf lists combined
 * the same way. Regions keep the order in which they first appear in the input.
 */
package legacy.bd.nexus.operations;

import cern.colt.list.DoubleArrayList;

import java.util.Iterator;
import java.util.LinkedHashMap;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexcommon.operations.AbstractCombineReplicates;
import legacy.bd.nexus.process.SingleChannel;

/** Generalizes handling of the common case for copy number data.
 */
public abstract class AbstractCNCombineReplicates
    extends AbstractCombineReplicates
    implements CNCombineReplicates {

    public SingleChannel combineReplicates(SingleChannel ch) {
        return new SingleChannel(combineReplicates(ch.lrr),combineReplicates(ch.baf));
    }

    /**
     * Replicates are grouped by map lookup, so ChromosomeRegion equality decides which values
     * belong together. Example: 1.0 and 3.0 at region A with 2.0 at region B between them give two
     * groups, A then B, each passed once to computeOperation.
     */
    public ValuedRegionList<Double> combineReplicates(ValuedRegionList<Double> vrList) {
        ValuedRegionListBuilder<Double> result = ValuedRegionLists.create();
        LinkedHashMap<ChromosomeRegion, DoubleArrayList> map = new LinkedHashMap
            <ChromosomeRegion, DoubleArrayList>(); // Keep order
        Iterator<ValuedRegion<Double>> iter = vrList.iterator();
        while (iter.hasNext()) {
            ValuedRegion<Double> vr = iter.next();
            DoubleArrayList dVals = map.get(vr.getRegion());
            if (dVals == null) {
                dVals = new DoubleArrayList();
                map.put(vr.getRegion(),dVals);
            }
            dVals.add(vr.getValue().doubleValue());
        }
        // The input list is emptied once its values are in the map, so callers see vrList empty
        // after this returns. Each group is removed from the map right after its combined value is
        // added.
        vrList.clear();
        Iterator<ChromosomeRegion> mapIter = map.keySet().iterator();
        while (mapIter.hasNext()) {
            ChromosomeRegion cr = mapIter.next();
            DoubleArrayList dVals = map.get(cr);
            result.add(ValuedRegions.create(cr,computeOperation(dVals)));
            mapIter.remove();
        }
        return result.extract();
    }

}

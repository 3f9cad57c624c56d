/*
 * Delegates sample comparison to whichever named IntervalComparator is current. The first current
 * comparator is the one under the map's first key, so the map must not be empty.
 */
package legacy.bd.nexus.ui;

import java.util.Comparator;
import java.util.Map;

import legacy.bd.nexus.data.Sample;
import legacy.bd.util.DataCheckException;

public class MultiplexingIntervalComparator implements Comparator<Sample> {

    Map<String,IntervalComparator> comparators;
    String current;

    public MultiplexingIntervalComparator(Map<String,IntervalComparator> comps) {
        comparators = comps;
        current = comps.keySet().iterator().next();
    }

    /**
     * alg must be a key in the map. Only the selected comparator receives the new position.
     */
    public void setSort(String alg, String chrom, double loc, boolean upsFirst) throws DataCheckException{
        current = alg;
	comparators.get(current).setSortOrder(chrom,loc,upsFirst);
    }

    @Override
    public int compare(Sample o1, Sample o2) {
        return comparators.get(current).compare(o1,o2);
    }

}

package legacy.bd.cgh.model;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import legacy.bd.cgh.ChromInterval;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.util.Fun;
import legacy.bd.util.Pair;

/**
 * Defines a sorted list of regions associated with any type of value.
 *
 */
@SuppressWarnings({"unchecked", "ALL"})
public interface ValuedRegionList<T> extends Iterable<ValuedRegion<T>> {
    public int size();

    /**
     * Returns true if the list does not contain any elements.
     *
     * @return true if the list does not contain any elements.
     */
    public boolean isEmpty();

    public ValuedRegion<T> get(int index);

    // Results follow the Collections.binarySearch contract: the index when found, otherwise
    // -(insertion point) - 1.
    public int binarySearch(ValuedRegion<T> key);

    public int binarySearch(ValuedRegion<T> key, Comparator c);

    public int binarySearch(ChromInterval interval, Comparator c);

    /**
     * Facility method to extract all different values present in this Region list. By
     * contract a HashSet or other type of set is returned with all different set elements
     * @return unique set of values contained in this ValuedRegionList.
     */
    public Set<T> extractValues();

    /**
     * Create the list of values for this region list. This is not holding data. It
     * is just a way to access values via a List interface.
     */
    public List<T> extractValuesAsList();

    public ValuedRegionList<T> getOverlapping(double low, double high);

    public ValuedRegionList<T> merge();

    // Returns the regions before and after splitPoint as a pair.
    public Pair.Of<ValuedRegionList<T>> partition(double splitPoint);

    // from is inclusive and to is exclusive, as in List.subList.
    public ValuedRegionList<T> getSubList(int from, int to);

    public <U> ValuedRegionList<U> transform(Fun<T, U> mapping);

    /**
     * Will discard the region list. Afterwards {@link #size()} returns 0.
     */
    public void clear();

    // The organism whose chromosome layout these regions refer to.
    OrganismInfo getOrganism();
}

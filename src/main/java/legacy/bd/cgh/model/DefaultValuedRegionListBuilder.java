/*
 * Collects valued regions into a growable list and hands them out as organism-tagged
 * ValuedRegionList objects. Callers add regions through add, addAll or the Iterable constructor,
 * then call an extract method. Each extract method first sorts the backing list in place, skipping
 * the sort when it is already in order, and then wraps it in the inner DefaultValuedRegionList.
 * That inner list's queries (merge, getOverlapping, getInside, transform, getSubList) each build
 * their answer through a fresh builder and extract, so those results come back sorted. The wrapper
 * keeps the builder's own ArrayList rather than a copy, so changing the builder after extract also
 * changes lists already handed out.
 */
package legacy.bd.cgh.model;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import legacy.bd.cgh.ChromInterval;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.util.Fun;
import legacy.bd.util.Pair;

@SuppressWarnings({"unchecked", "ALL"})
public class DefaultValuedRegionListBuilder<T> implements ValuedRegionListBuilder<T> {

    // Backing store; extract and extractRemovingDuplicates pass this same object to the list they
    // return.
    ArrayList<ValuedRegion<T>> list;
    // Passed on to every list this builder returns and to every child builder those lists create.
    final OrganismInfo organismInfo;

    /**
     * @deprecated use constructor with OrganismInfo
     */
    @Deprecated
    public DefaultValuedRegionListBuilder() {
        // The deprecated constructors fall back to the organism returned by
        // ChromosomeRegion.getStaticOrganism().
        this(ChromosomeRegion.getStaticOrganism());
    }

    public DefaultValuedRegionListBuilder(OrganismInfo organismInfo) {
        this.list = new ArrayList<>();
        this.organismInfo = organismInfo;
    }

    /**
     * @deprecated use constructor with OrganismInfo
     */
    @Deprecated
    public DefaultValuedRegionListBuilder(int size) {
        this(ChromosomeRegion.getStaticOrganism(), size);
    }

    public DefaultValuedRegionListBuilder(OrganismInfo organismInfo, int size) {
        this.organismInfo = organismInfo;
        // size only sets the initial ArrayList capacity; the builder still starts empty.
        this.list = new ArrayList<ValuedRegion<T>>(size);
    }

    /**
     * @deprecated use constructor with OrganismInfo
     */
    @Deprecated
    public DefaultValuedRegionListBuilder(Iterable<ValuedRegion<T>> c) {
        this(ChromosomeRegion.getStaticOrganism(), c);
    }

    public DefaultValuedRegionListBuilder(OrganismInfo organismInfo, Iterable<ValuedRegion<T>> c) {
        this(organismInfo);
        for (ValuedRegion<T> r : c) {
            // Null elements are skipped only here; add and addAll append whatever they are given.
            if (r != null) list.add(r);
        }
        // Drops unused capacity, since the list is usually extracted right after this constructor.
        list.trimToSize();
    }

    public boolean add(ValuedRegion<T> add) {
        return list.add(add);
    }

    public boolean addAll(Iterable<ValuedRegion<T>> values) {
        boolean added = false;
        for (ValuedRegion<T> r : values) {
            list.add(r);
            // The result is true as soon as the iterable yields any element, so it reports "not
            // empty" rather than "changed".
            added = true;
        }
        return added;
    }

    public ValuedRegionList<T> extract() {
        // The sort happens in place, so the builder's own list is reordered as well.
        this.sort();
        return new DefaultValuedRegionList<>(organismInfo, list);
    }

    public ValuedRegionList<T> extractChroms(String[] chromNames) {
        this.sort();
        ValuedRegionListBuilder<T> result = new DefaultValuedRegionListBuilder<>(organismInfo);
        for (ValuedRegion<T> vr : list) {
                // Arrays.asList is rebuilt and scanned for every region, so the cost is regions
                // times names; the result builder sorts again on extract, but its input is already
                // in order.
                if (Arrays.asList(chromNames).contains(vr.getRegion().chromName()))
                    result.add(vr);
        }

        return result.extract();
    }

    /**
     * @return sorted region list without duplicates
     */
    public ValuedRegionList<T> extractRemovingDuplicates() {
        this.sort();
        // removeDuplicates only collapses neighbouring equal entries, so it must run after sort.
        this.removeDuplicates();
        return new DefaultValuedRegionList<>(organismInfo, list);
    }

    private void sort() {
        // Lists of zero or one element are already in order.
        if (list.size() <= 1) return;
        boolean sorted = true;
        for (int left = 0; left < list.size() - 1; ) {
            // left is incremented inside the comparison, so each pass compares (0,1), (1,2) and so
            // on; an ordered list costs one scan and skips Collections.sort.
            if (list.get(left).compareTo(list.get(++left)) > 0) {
                sorted = false;
                break;
            }
        }
        if (!sorted) {
            Collections.sort(list);
        }
    }

    /**
     * The list should be sorted before calling this method.
     * <p/>
     * Removes duplicates assuming that list is sorted. At the end of this method
     * <tt>list</tt> contains no duplicates.
     */
    public void removeDuplicates() {
        // current is the index of the last kept element; kept elements are compacted towards the
        // front. For [A,A,B,B,C]: i=2 gives current=1 and sets [1]=B; i=4 gives current=2 and sets
        // [2]=C; the tail from index 4 down to 3 is then cut, leaving [A,B,C].
        int current = 0;
        int size = list.size();
        for (int i = 1; i < size; ++i) {
            if (!list.get(current).equals(list.get(i))) {
                if (++current != i) list.set(current, list.get(i));
            }
        }

        // Removing from the end avoids shifting the remaining elements on each call.
        for (int i = list.size() - 1; i > current; --i) {
            list.remove(i);
        }
    }

    /**
     * Removes the entries of the list whose chromosome regions appear in the list of ChromosomeRegions passed as parameter.
     * <p/>
     * Precondition: regions is SORTED list of unique regions, in the same order as this list.
     *
     * @param regions regions to remove
     */

    public void removeRegions(List<ChromosomeRegion> regions) {
        int regInd = 0;
        for (Iterator<ValuedRegion<T>> listIt = list.iterator(); listIt.hasNext() && regInd < regions.size(); ) {
            ChromosomeRegion reg = listIt.next().getRegion();
            // regInd moves on only after a match, so a region in regions with no equal entry here
            // stops all later regions from being removed; the loop ends once every region has
            // matched.
            if (reg.equals(regions.get(regInd))) {
                listIt.remove();
                ++regInd;
            }
        }
    }

    public static <V> ValuedRegionList<V> emptyRegionList(OrganismInfo org) {
        // Yields a list that wraps an empty ArrayList, tagged with org.
        return new DefaultValuedRegionListBuilder<V>(org).extract();
    }

    // Non-static inner class; its T shadows the builder's T, and each instance holds a reference
    // to the builder that created it.
    private class DefaultValuedRegionList<T>
            implements ValuedRegionList<T> {

        private final List<ValuedRegion<T>> list;
        final OrganismInfo organism;


        public OrganismInfo getOrganism() {
            return organism;
        }

        DefaultValuedRegionList(OrganismInfo organism, List<ValuedRegion<T>> vals) {
            this.organism = organism;
            list = vals;
        }

        public ValuedRegionList<T> getSubList(int from, int to) {
            // Copies elements from through to-1; from greater than to gives a negative capacity,
            // which ArrayList rejects with IllegalArgumentException.
            ValuedRegionListBuilder<T> result = new DefaultValuedRegionListBuilder<>(organism, to - from);
            for (int i = from; i < to; ++i) {
                result.add(list.get(i));
            }
            return result.extract();
        }

        public String toString() {
            // Output is capped at 50 entries: with 60 regions it shows the size 60, the first 50
            // entries, then ", ...".
            int maxElem = 50;
            StringBuffer buffer = new StringBuffer("ValuedRegion(" + size() + "){");
            int lines = list.size() < maxElem ? list.size() : maxElem;
            for (int i = 0; i < lines; ++i) {
                buffer.append(list.get(i).toString());
                if (i < lines - 1) buffer.append(", "); // no comma for last element.
            }
            if (list.size() > maxElem) buffer.append(", ...");
            buffer.append("}");
            return buffer.toString();
        }

        public void clear() {
            // Empties the shared ArrayList, so the producing builder is emptied too.
            list.clear();
        }

        /**
         * Only the region lists are compared; the organism is ignored, and hashCode matches this.
         */
        public boolean equals(Object obj) {
            if (obj instanceof DefaultValuedRegionList) {
                return this.list.equals(((DefaultValuedRegionList) obj).list);
            }
            return false;
        }

        public int hashCode() {
            return list.hashCode();
        }

        public int size() {
            return list.size();
        }

        /**
         * Removes invariant areas in adjacent probes. For example [(1,10,C) (11,20,C)] is converted into [(1,20,C)]
         * and other similar cases.
         *
         * @return the merged region list
         */
        public ValuedRegionList<T> merge() {
            //short-cut for empty list
            if (list.size() == 0) {
                List<ValuedRegion<T>> empty = Collections.emptyList();
                return new DefaultValuedRegionList<>(organism, empty);
            } else {
                // Relies on the list being sorted: only consecutive entries are merged, and each
                // merge keeps current's start and takes the larger of the two ends.
                ValuedRegionListBuilder<T> result = new DefaultValuedRegionListBuilder<>(organism, size());

                Iterator<ValuedRegion<T>> iter = list.iterator();
                ValuedRegion<T> current = iter.next(); //we are sure we have at least one element

                while (iter.hasNext()) {
                    ValuedRegion<T> next = iter.next();

                    //if the regions are immediately adjacent or overlapping
                    if (current.getValue().equals(next.getValue()) && current.chromosome() == next.chromosome() && current.end() + 1 >= next.start()) {
                        // Reached when the values are equal, the chromosomes compare equal with
                        // ==, and next starts at most one past current's end. For example (1,10,C)
                        // and (11,20,C) give 11 >= 11 and become (1,20,C), while (1,10,C) and
                        // (12,20,C) stay separate.
                        current = ValuedRegions.create(organism, current.chromosome(), current.start(), Math.max(current.end(), next.end()), current.getValue());
                    } else {
                        result.add(current);
                        current = next;
                    }
                }

                // The last pending region is never added inside the loop, so it is added here.
                result.add(current);
                return result.extract();
            }
        }

        /**
         * @return The unique set of values stored in this ValuedRegionList.
         */
        public Set<T> extractValues() {
            HashSet<T> result = new HashSet<T>(2 * size());
            for (ValuedRegion<T> v : this) {
                result.add(v.getValue());
            }
            return result;
        }

        public List<T> extractValuesAsList() {
            // A live, read-only view: it reads through get on every call, so it reflects later
            // changes; AbstractList's set and add throw UnsupportedOperationException.
            return new AbstractList<T>() {
                @Override
                public T get(int ind) {
                    return DefaultValuedRegionList.this.get(ind).getValue();
                }

                @Override
                public int size() {
                    return DefaultValuedRegionList.this.size();
                }
            };
        }

        /**
         * Partitions the list in two parts, around splitPoint.
         *
         * @param splitPoint position around which the list is split
         */
        public Pair.Of<ValuedRegionList<T>> partition(double splitPoint) {
            return ValuedRegionLists.partition(this, splitPoint);
        }

        public <U> ValuedRegionList<U> transform(Fun<T, U> mapping) {
            // Keeps each region's chromosome and coordinates and replaces only the value; mapping
            // runs once per region, in list order.
            ValuedRegionListBuilder<U> result = new DefaultValuedRegionListBuilder<U>(organism, size());
            for (ValuedRegion<T> v : this) {
                result.add(ValuedRegions.create(organism, v.chromosome(), v.start(), v.end(),
                                                mapping.eval(v.getValue())));
            }
            return result.extract();
        }

        public ValuedRegionList<T> getInside(double low, double high) {
            ValuedRegionListBuilder<T> result = new DefaultValuedRegionListBuilder<>(organism);
            for (ValuedRegion<T> vr : this) {
                // Both bounds are inclusive and the region must fit entirely: with low=100 and
                // high=200, (100,200) is kept and (90,150) is not.
                if (low <= vr.start() && high >= vr.end()) {
                    result.add(vr);
                }
            }
            return result.extract();
        }

        public ValuedRegionList<T> getOverlapping(double low, double high) {
            boolean isQueryLen1 = (low == high);
            ValuedRegionListBuilder<T> result = new DefaultValuedRegionListBuilder<>(organism);
            for (ValuedRegion<T> vr : this) {
                // Normal intervals must overlap strictly, so touching ends do not count. If either
                // the query or the region is a single point, the bounds become inclusive: query
                // [10,20] excludes region [20,30], but query [20,20] includes it.
                boolean isAnyLen1 = isQueryLen1 || vr.end() == vr.start();
                if ((low < vr.end() && vr.start() < high) ||
                        (isAnyLen1) && (low <= vr.end() && vr.start() <= high))
                    result.add(vr);
            }
            return result.extract();
        }

        public int countOverlappingWithUniqueValue(double low, double high) {
            int result = 0;
            HashSet<T> valueSet = new HashSet<T>();
            for (ValuedRegion<T> vr : this) {
                // Uses the strict overlap test without the single-point rule; only the first
                // overlapping region of each value counts, so overlapping regions valued X, Y, X
                // give 2.
                if (low < vr.end() && vr.start() < high && (!valueSet.contains(vr.getValue()))) {
                    ++result;
                    valueSet.add(vr.getValue());
                }
            }

            return result;
        }

        public int binarySearch(ValuedRegion<T> region) {
            // Assumes natural-order sorting, which extract provides; an absent key yields
            // -(insertion point)-1.
            return Collections.binarySearch(list, region);
        }

        public int binarySearch(ValuedRegion<T> region, Comparator c) {
            return Collections.binarySearch(list, region, c);
        }

        public int binarySearch(ChromInterval interval, Comparator c) {
            // The raw comparator must accept a ValuedRegion from the list and the ChromInterval
            // key.
            return Collections.binarySearch(list, interval, c);
        }

        public boolean isEmpty() {
            return list.isEmpty();
        }

        public ValuedRegion<T> get(int ind) {
            return list.get(ind);
        }

        public Iterator<ValuedRegion<T>> iterator() {
            return list.iterator();
        }
    }
}

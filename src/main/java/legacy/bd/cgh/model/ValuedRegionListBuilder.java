package legacy.bd.cgh.model;

import legacy.bd.cgh.ValuedRegion;

public interface ValuedRegionListBuilder<T> {
    /**
     * Add a single valued region to the list. Will return <strong>true</strong> if the region is added
     * (always true for a list). The contract for add is that the list will increase in size regardless of the
     * value of the region which might be equal or different from others.
     *
     * @param add - region to add into the builder
     * @return true
     */
    public boolean add(ValuedRegion<T> add);

    /**
     * Adds all elements of the {@link Iterable valuesRegions} in this builder. It will
     * return <strong>true</strong> if at least one element has been added otherwise return
     * <strong>false</strong>.
     *
     * @param valuesRegions some other iterator holding valued regions.
     */
    public boolean addAll(Iterable<ValuedRegion<T>> valuesRegions);

    /**
     * Will return the data contained in this builder. The responsibility of creating an array is given to
     * the implementation. I.e. the implementation should know or estimate how big will be the data set.
     */
    public ValuedRegionList<T> extract();

    /**
     * Will return the data contained in this builder. The responsibility of creating an array is given to
     * the implementation. I.e. the implementation should know or estimate how big will be the data set. It will discard duplicate
     * entries, for instance value (1,500,0.5) and (1,500,0.5) -> (1,500,0.5)
     */
    public ValuedRegionList<T> extractRemovingDuplicates();

    /**
     * Will return the data contained in this builder that lies on the chromosomes named in the
     * input array, e.g. String[] chromNames=new String[]{"chrX", "chrY"};
     */
    public ValuedRegionList<T> extractChroms(String[] chromNames);
}

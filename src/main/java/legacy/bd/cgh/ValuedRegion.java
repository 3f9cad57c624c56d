/*
 * Declares a valued chromosome interval with ordering and region-only comparison.
 */
package legacy.bd.cgh;

public interface ValuedRegion<T> extends ChromInterval,Valued<T>,Comparable<ValuedRegion<T>> {
	public ChromosomeRegion getRegion();
	public boolean sameRegion(ValuedRegion<?> other);
	public int compareRegions(ValuedRegion<?> other);
}

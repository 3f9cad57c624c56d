/*
 * Presents another WeightedIntervalGroup with the same size and coordinates, passing each
 * interval's value through the subclass's transform.
 */
package legacy.bd.nexus.ui;

public abstract class WeightedIntervalGroupWrapper implements WeightedIntervalGroup
{
    private final WeightedIntervalGroup underlying;
    public WeightedIntervalGroupWrapper( WeightedIntervalGroup g ) { underlying = g; }
    public int size() { return underlying.size(); }
    public WeightedInterval weightedInterval(int ind)
    {
        WeightedInterval u = underlying.weightedInterval( ind );
        // A new interval is built on each call, so the underlying one keeps its value.
        return new WeightedInterval( u.start, u.end, transform( u.value ) );
    }
    protected abstract double transform(double value);
}

package legacy.bd.nexus.ui;

public interface WeightedIntervalGroup
{
    /**
     * Returns the number of intervals in this object.
     * @return the number of intervals in this object.
     */
    int size();
    /**
     * index runs from 0 to size() - 1.
     */
    WeightedInterval weightedInterval( int index );
}

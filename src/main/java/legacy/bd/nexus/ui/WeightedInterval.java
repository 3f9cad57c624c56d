package legacy.bd.nexus.ui;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import legacy.bd.util.Pair;

/**
 * An interval with a numeric weight. Provides facilities for stitching lists
 * of them together.
 * 
 */
public class WeightedInterval implements Comparable<WeightedInterval>
{
	/**
	 * start and end are expected in ascending order within a list; merge, add and matchup all walk
	 * their lists in that order.
	 */
	public final double value, start, end;

	public WeightedInterval(double startLoc, double endLoc, double intervalValue)
	{
		this.start = startLoc;
		this.end   = endLoc;
		this.value = intervalValue;
	}

	@Override
	public String toString()
	{
		return "<(" + start + "," + end + "), " + value + ">";
	}
	/**
	 * Utility method for summation of multiple value intervals. Algorithm maintains
	 * input arrays as is, and creates new arrays for the result.
	 * 
	 * @param intervals
	 *            Collection of List's of conjoint weighted intervals.
	 * @return collection aggregating input values.
	 */
	public static List< WeightedInterval > aggregate( Collection< List< WeightedInterval > > intervals )
	{	// Lists are added pairwise, halving their number on each pass.
		ArrayList<List<WeightedInterval>> currentPass = new ArrayList<List<WeightedInterval>>( intervals );
		ArrayList<List<WeightedInterval>> nextPass = new ArrayList<List<WeightedInterval>>( intervals.size() / 2 + 1 );
		// Pairwise passes keep the summed lists balanced in size. For example, 5 lists become 3,
		// then 2, then 1.
		while( currentPass.size() > 1 )
		{
			nextPass.clear();
			for( int i = 0; i < currentPass.size(); i += 2 )
			{
				if( i + 1 < currentPass.size() )
					nextPass.add( add(currentPass.get(i), currentPass.get(i+1)) );
				else
					nextPass.add( currentPass.get(i) );
			}
			ArrayList<List<WeightedInterval>> swap = currentPass; 
			currentPass = nextPass;
			nextPass = swap;
		}
		if (currentPass.size() == 0)
			return Collections.emptyList();
		return merge(currentPass.get(0));
	}
    public static <T> List< WeightedInterval > merge( List< WeightedInterval > initial )
    {
        if( initial.size() == 0 )
            return new ArrayList< WeightedInterval >( 0 );
        ArrayList< WeightedInterval > result = new ArrayList< WeightedInterval >( initial.size() );
        Iterator< WeightedInterval > iter = initial.iterator();
        WeightedInterval current = iter.next();
        while( iter.hasNext() )
        {
            WeightedInterval next = iter.next();
            // Adjacent intervals with equal values that touch or overlap are fused. For example,
            // (0,5,1) and (5,8,1) become (0,8,1).
            if( current.value == next.value && current.end >= next.start )
                current = new WeightedInterval( current.start, next.end, current.value );
            else
            {
                result.add( current );
                current = next;
            }
        }
        result.add( current );
        return result;
    }
	/**
	 * Adds two sets of weighted intervals by dumb summation merge.
	 * Does not concantenate intervals with the same values.
	 * 
	 * @param list1 first list of intervals
	 * @param list2 second list of intervals
	 * @return result conjoint array.
	 */
	public static List< WeightedInterval > add( List< WeightedInterval > list1, List< WeightedInterval > list2 )
	{
		if (list1.size() == 0) return new ArrayList<WeightedInterval>(list2);
		if (list2.size() == 0) return new ArrayList<WeightedInterval>(list1);
		int index1=0, index2=0;
		double current = Math.min( list1.get( 0 ).start, list2.get( 0 ).start ) ;
		List< WeightedInterval > result = new ArrayList< WeightedInterval >(list1.size()+list2.size());
		while( index1 < list1.size() && index2 < list2.size() )
		{
			WeightedInterval w1 = list1.get( index1 );
			WeightedInterval w2 = list2.get( index2 );
			// current marks where the next output piece begins; the inside flags say which input
			// intervals already cover it.
			current = Math.max( current, Math.min( w1.start, w2.start ) );
			boolean inside1 = w1.start <= current;
			boolean inside2 = w2.start <= current;
			double next;
			if( inside1 && inside2 )
			{	// add
				next = Math.min( w1.end, w2.end );
				result.add( new WeightedInterval( current, next, w1.value + w2.value ) );
			}
			else if( inside1 )
			{	// copy w1
				next = Math.min( w1.end, w2.start );
				result.add( new WeightedInterval( current, next, w1.value ) );
			}
			else
			{	// copy w2
				if( !inside2 )
					throw new IllegalStateException();
				next = Math.min( w2.end, w1.start );
				result.add( new WeightedInterval( current, next, w2.value ) );
			}
            // Either or both inputs advance once the emitted piece reaches its end.
            if( w1.end <= next )
                index1++;
            if( w2.end <= next )
                index2++;
            current = next;
		}
		// Once one list is used up, the rest of the other is copied from current onward.
		while( index1 < list1.size() )
		{
			WeightedInterval w = list1.get( index1++ );
			result.add( new WeightedInterval( Math.max( current, w.start ), w.end, w.value ) );
		}
		while( index2 < list2.size() )
		{
			WeightedInterval w = list2.get( index2++ );
			result.add( new WeightedInterval( Math.max( current, w.start ), w.end, w.value ) );
		}
		return result;
	}

	public static List< WeightedInterval > subtract( List< WeightedInterval > w1, List< WeightedInterval > w2 )
	{
		return add(w1, scale(w2, -1));
	}
	public static List< WeightedInterval > scale( List< WeightedInterval > w, double scale )
	{
		List< WeightedInterval > result = new ArrayList< WeightedInterval >( w.size() );
		for( WeightedInterval wi : w )
			result.add( new WeightedInterval( wi.start, wi.end, wi.value * scale ) );
		return result;
	}
	public double midpoint() { return (start+end) / 2; }
	public boolean contains( double x ) { return start <= x && x < end; }
	public int compareTo( WeightedInterval o )
	{
		// The ordering is by midpoint, which locate relies on for binary search; the list must be
		// sorted this way.
		int c = Double.compare( midpoint(), o.midpoint() );
		return c == 0 ? Double.compare( value, o.value ) : c;
	}
	public boolean equals( Object o )
	{
		if (o instanceof WeightedInterval) {
			WeightedInterval wi = (WeightedInterval) o;
			return start == wi.start && end == wi.end && value == wi.value;
		}
		return false;
	}

	/**
	 * The hash uses only start, so it stays consistent with equals.
	 */
	public int hashCode() { return (int) Double.doubleToLongBits( start ); }

	/**
	 * Returns the maximum value of the intervals in the range from loc to loc + tol.
	 * 
	 * @param intervals intervals to search
	 * @param loc start of the range
	 * @param tol length of the range
	 * @return the maximum value, or 0 if none is larger
	 */
	public static double getValue( List<WeightedInterval> intervals, double loc, double tol )
	{
	    return maxInRange( intervals, loc, loc + tol );
	}
	public static int locate(List<WeightedInterval> intervals, double loc)
	{
		WeightedInterval w = new WeightedInterval(loc, loc, 0);
		int ind = Collections.binarySearch(intervals, w);
		if (ind >= 0)
			return ind;
		// When there is no exact match, this is the insertion point.
		return -ind - 1;
	}
	public static Point getRange(List<WeightedInterval> intervals, double low, double high)
	{
		int indLow = locate(intervals, low), indHigh = locate(intervals, high);
		// Walk outward so intervals that contain the endpoints are included as well.
		while(indLow - 1 >= 0 && intervals.get(indLow - 1).contains(low))
			indLow--;
		while(indHigh < intervals.size() && intervals.get(indHigh).contains(high))
			indHigh++;
		return new Point(indLow, indHigh);
	}
	public static double maxInRange(List<WeightedInterval> intervals, double low, double high)
	{
	    Point range = getRange(intervals, low, high);
	    // The result never falls below 0, even when every value in range is negative.
	    double max = 0;
	    for (int i = range.x; i < range.y; i++)
	        max = Math.max(intervals.get(i).value, max);
	    return max;
	}
	
	/**
	 * Accept two sets of weighted intervals. Return two sets of intervals with matching coordinates.
	 * Essentially puts said arrays into one coordinate system. Algorithm maintains input arrays as is,
	 * and creates new arrays for the result. Pseudo-weight intervals have weight 0.
	 * 
	 * @param intervals1 first collection of weighted intervals
	 * @param intervals2 second collection of weighted intervals
	 * @return pair of lists with consistent chunking.
	 */
	public static Pair<List<WeightedInterval>, List<WeightedInterval>> matchup(List<WeightedInterval> intervals1, List<WeightedInterval> intervals2)
	{
		double start1 = (intervals1.size() > 0) ? intervals1.get(0).start : Double.POSITIVE_INFINITY;
		double start2 = (intervals2.size() > 0) ? intervals2.get(0).start : Double.POSITIVE_INFINITY;
		double current = Math.min( start1, start2 ) ;
		List< WeightedInterval > result1 = new ArrayList<WeightedInterval>(intervals1.size() + intervals2.size());
		List< WeightedInterval > result2 = new ArrayList<WeightedInterval>(intervals1.size() + intervals2.size());
		int index1=0, index2=0;
		while( index1 < intervals1.size() && index2 < intervals2.size() )
		{
			WeightedInterval w1 = intervals1.get( index1 );
			WeightedInterval w2 = intervals2.get( index2 );
			// Where current lies before an interval starts, a zero-weight filler runs up to that
			// start.
			double w1end = current < w1.start ? w1.start : w1.end;
			double w2end = current < w2.start ? w2.start : w2.end;
			double end = Math.min(w1end, w2end);
			result1.add(new WeightedInterval(current, end, current < w1.start ? 0 : w1.value));
			result2.add(new WeightedInterval(current, end, current < w2.start ? 0 : w2.value));
            // Exact equality is enough here, because end is always taken from one of these same
            // fields.
            if(end == w1.end)
                index1++;
            if(end == w2.end)
                index2++;
            current = end;
		}
		// Only one list can have intervals left; the other result is padded with zero weights over
		// that span.
		if(index1 < intervals1.size())
		    augment(current, index1, intervals1, result1, result2);
		else
		    augment(current, index2, intervals2, result2, result1);
		return Pair.create(result1, result2);
	}
	private static void augment(double current, int index, List<WeightedInterval> intervals,
	        List<WeightedInterval> resultList, List<WeightedInterval> otherList)
	{
        while( index < intervals.size() )
        {
            WeightedInterval wi = intervals.get( index );
            double end = current < wi.start ? wi.start : wi.end;
            resultList.add(new WeightedInterval(current, end, current < wi.start ? 0 : wi.value));
            otherList.add(new WeightedInterval(current, end, 0));
            if(end == wi.end)
                index++;
            current = end;
        }
	}
	
}

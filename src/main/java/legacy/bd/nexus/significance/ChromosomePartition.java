/*
 * Holds a piecewise-constant value track for one chromosome: when non-empty, boundaries holds one
 * more entry than values, and interval i covers [boundaries[i], boundaries[i+1]). The region-list
 * constructor fills gaps between entries with zero-valued intervals and turns non-finite values
 * into 0. index binary-searches the boundaries, while seqAcc returns a reader that only moves
 * forward, so its locations must be asked in non-decreasing order. repartition samples another
 * partition at each of this partition's interval starts.
 */
package legacy.bd.nexus.significance;

import java.util.Collections;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.ui.WeightedInterval;
import legacy.bd.nexus.ui.WeightedIntervalGroup;
import legacy.bd.util.DoubleList;
import legacy.bd.util.IntList;
import legacy.bd.util.Misc;

public class ChromosomePartition implements WeightedIntervalGroup{
	private IntList boundaries;
	private DoubleList values;
	
	public ChromosomePartition() {
		boundaries = new IntList(0);
		values = new DoubleList(0);
	}

	public ChromosomePartition(IntList boundaryLocs, DoubleList vals) {
		this.boundaries = boundaryLocs;
		this.values = vals;
		boundaries.trimToSize();
		values.trimToSize();
	}
	
	// The entries are assumed to be sorted by their end positions and are assumed not to overlap.
	// Additionally values are over ranges of the form [start,end)
	public ChromosomePartition(ValuedRegionList<Double> entries) {
		this.boundaries = new IntList();
		this.values = new DoubleList();
		if ( entries.size() > 0 )
			boundaries.add((int)Math.round(((ValuedRegion<?>)entries.get(0)).start()));
		for ( ValuedRegion<Double> vr : entries ) {
			int start = (int)Math.round(((ValuedRegion<?>)vr).start());
			// A gap before this entry becomes a zero-valued interval: entries [0,10) and [15,20)
			// give boundaries [0,10,15,20] and values [v1,0,v2].
			if ( start != boundaries.last() ) {
				values.add(0d);
				boundaries.add(start);
			}
			double val = vr.getValue();
			if ( Misc.isFinite(val) )
				values.add(val);
			else
				values.add(0d);
			boundaries.add((int)Math.round(((ValuedRegion<?>)vr).end()));
		}
		boundaries.trimToSize();
		values.trimToSize();
	}

	public IntList boundaries() {return boundaries;}
	
	// returns -1 if the location precedes the first boundary.
	public int index(int loc) {
		int ind = Collections.binarySearch(boundaries,loc);
		if ( ind >= 0 )
			return ind;
		// binarySearch returns -(insertion point)-1 on a miss, so this yields the boundary just
		// below loc: with boundaries [0,10,15,20], loc 12 gives -3 and then 1, the interval
		// [10,15).
		return -ind-2;
	}

	public DoubleList values() {return values;}
	
	@Override
	public int size() {
		return values.size();
	}
	
	public double value(int ind) {return values.getDouble(ind);}
	public int start(int ind) {return boundaries.get(ind);}
	public int end(int ind) {return boundaries.get(ind+1);}
	@Override
	public WeightedInterval weightedInterval(int ind) {return new WeightedInterval(start(ind),end(ind),value(ind));}
	
	public SequentialAccessor seqAcc() {
		return new SequentialAccessor() {
			int next = 0;
			@Override public double valueAt(int location) {
				// Skips intervals that end at or before the location; a location in a gap or past
				// the last interval reads as 0.
				while ( next < values.size() && location >= end(next) )
					next++;
				if ( next < values.size() && location >= start(next) )
					return values.get(next);
				return 0;
			}
		};
	}
	
	public double maxValue() {
		double result = Double.NEGATIVE_INFINITY;
		for ( int i = 0; i < values.size(); i++ )
			result = Math.max(result, values.getDouble(i));
		return result;
	}
	
	public double minValue() {
		double result = Double.POSITIVE_INFINITY;
		for ( int i = 0; i < values.size(); i++ )
			result = Math.min(result, values.getDouble(i));
		return result;
	}
	
	public double[] repartition(ChromosomePartition p) {
		double[] result = new double[values.size()];
		SequentialAccessor acc = p.seqAcc();
		for ( int i = 0; i < result.length; i++ )
			result[i] = acc.valueAt(boundaries.get(i));
		return result;
	}
}

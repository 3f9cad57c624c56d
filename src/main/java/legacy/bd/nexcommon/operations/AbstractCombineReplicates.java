package legacy.bd.nexcommon.operations;

import cern.colt.list.DoubleArrayList;

import java.util.Iterator;
import java.util.LinkedHashMap;

import legacy.bd.util.Pair;

/**
 * Abstract combine replicates
 */
public abstract class AbstractCombineReplicates 
    implements CombineReplicates
{
    /**
     * Combine replicates with same probe.
     * @return A pair of array strings(probe-names) and double (perform operation indicated by derived class).
     */
    public Pair<String[],double[]> combineReplicates( String[] probes, double[] values )
    {
	// The linked map keeps probes in order of first appearance, so the output order is stable;
	// "b,a,b" with 1,2,3 gives b:[1,3], a:[2].
	LinkedHashMap<String,DoubleArrayList> map = new LinkedHashMap<String,DoubleArrayList>();
	int i = 0;
	for ( String probe : probes )
	{
	    DoubleArrayList dVals = map.get(probe);
	    if ( dVals == null )
	    {
		dVals = new DoubleArrayList();
		map.put(probe,dVals);
	    }
	    // The values array must be at least as long as probes; paired by position.
	    dVals.add(values[i++]);
	}
	Iterator<String> iter = map.keySet().iterator();
	String[] retProbeVals = new String[map.size()];
	double[] retVals = new double[map.size()];
	i = 0;
	while ( iter.hasNext() )
	{
	    retProbeVals[i] = iter.next();
	    DoubleArrayList dVals = map.get(retProbeVals[i]);
	    retVals[i++] = computeOperation(dVals);
	}
	return Pair.create(retProbeVals,retVals);
    }


    /**
     * Compute the operation (median,mean,...).
     */
    protected abstract double computeOperation(DoubleArrayList values);
}

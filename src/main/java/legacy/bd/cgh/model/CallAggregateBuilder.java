/*
 * Merges the call intervals of several samples into a step function that counts how many calls
 * cover each position. The constructor flattens every sample's start/end pairs into two arrays and
 * sorts each on its own. extract sweeps both arrays together, records a breakpoint and a running
 * count at each distinct position, then trims the buffers into a CallAggregate.
 */
package legacy.bd.cgh.model;

import java.util.Arrays;
import java.util.Collection;

import legacy.bd.util.Pair;

public class CallAggregateBuilder {
	
	private double[] points;
	private int[] values;
	private double[] starts;
	private double[] ends;
	private int currPos;
	private int callCount;
	private String id;
	private int samples;

	
	/**
	 * @param callPoints - one array per sample, holding start/end pairs of its calls
	 */
	
	public CallAggregateBuilder(String id, Collection<double[]> callPoints) {
		this.id=id;
		samples = callPoints.size();
		callCount=0;
		for(double[] arr: callPoints) callCount += arr.length;
		callCount = callCount / 2;
		int ind=0;
		starts = new double[callCount];
		ends = new double[callCount];
		for(double[] arr : callPoints)
			for(int i = 0; i < arr.length; i+=2 ) {
				starts[ind]=arr[i];
				ends[ind++]=arr[i+1];
			}
		// Sorting starts and ends separately breaks the pairing, which the sweep does not need
		// because it only counts how many intervals are open.
		Arrays.sort(starts); Arrays.sort(ends);
	}
	

	private Pair<double[], int[]> shrink() {
		double[] resPoints = null; int[] resValues = null;
		if(currPos == points.length) {
			resPoints = points;
			resValues = values;
		} else {
			resPoints = new double[currPos+1];
			System.arraycopy(points, 0, resPoints, 0, currPos+1);
			points=null;
			resValues = new int[currPos + 1];
			System.arraycopy(values, 0, resValues, 0, currPos+1);
		}
		points = null;
		values = null;
		return Pair.create(resPoints, resValues);
	}


	public CallAggregate extract() {
		points = new double[2*callCount]; values = new int[2*callCount];
		currPos = -1;
		int startsInd=0; int endsInd=0;
		// At equal positions, starts are taken before ends, and events at the same position share
		// one point that holds the net count. Example: calls [1,5] and [3,5] give points 1, 3, 5
		// with values 1, 2, 0; the second end at 5 reuses the last point and decrements it.
		for(;endsInd < callCount;)
			if((startsInd < callCount) && (starts[startsInd] <= ends[endsInd]))	{
				// START EVENT
				if((currPos >= 0) && (points[currPos] == starts[startsInd])) values[currPos]++;
				else {
					int prevVal =  currPos >=0 ? values[currPos] : 0;
					points[++currPos] = starts[startsInd];
					values[currPos] = prevVal + 1;
				}				
				startsInd++;
			} else {
				// END EVENT
				if(points[currPos] == ends[endsInd]) values[currPos]--;
				else {
					points[++currPos] = ends[endsInd];
					values[currPos] = values[currPos-1] - 1;
				}
				endsInd++;
			}
		// The buffers were sized for two points per call, so they are trimmed to the currPos+1
		// points actually written.
		Pair<double[], int[]> shrinked = shrink();
		return new CallAggregate(id, samples, shrinked.first, shrinked.second);
	}

	
}

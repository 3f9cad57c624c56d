/*
 * Builds an empirical null distribution for the largest number of samples overlapping at one point
 * when each sample's intervals are placed at random within a segment of length totalSize. Each
 * draw shuffles each sample's widths in place, so the caller's lists are reordered. It then
 * samples the gaps around them from that sample's free space, lays the intervals out, and counts
 * coverage between the sorted boundaries; the highest count is the draw's score. pvalue[k] is the
 * fraction of draws scoring at least k.
 */
package legacy.bd.nexus.significance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import legacy.bd.framework.Progress;
import legacy.bd.math.SampleComposition;
import legacy.bd.nexus.ui.WeightedInterval;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.Array;

public class ContinuousSTACPValue {
	double[] pvalue;
	public ContinuousSTACPValue(List<List<Double>> widths, int drawCount, double totalSize, Progress progress) throws CancelledException {
		double[] sizes = generateSizes(widths,totalSize);
		int[] score = new int[drawCount];
		// Two slots per interval plus one extra that stays at positive infinity and sorts last.
		int boundaryCount = countBoundaries(widths);
		double[] boundaries = new double[boundaryCount];
		int[] profile = new int[boundaryCount];
		for ( int i = 0; i < drawCount; i++ ) {
			score[i] = sampleScore(widths, sizes, boundaries, profile);
			if ( progress.isCancelled() )
				throw new CancelledException();
		}
			
		Arrays.sort(score);
		double len = drawCount;
		pvalue = new double[widths.size()+1];
		int sind = score.length-1;
		for ( int i = pvalue.length-1; i >= 0; i-- ) {
			// Walks the sorted scores downwards once: 4 draws scoring [1,1,2,3] give pvalue[3] =
			// 1/4, pvalue[2] = 2/4 and pvalue[1] = 4/4.
			for ( ; sind >= 0 && score[sind] >= i; sind-- );
			pvalue[i] = (len-sind-1) / len;
		}
	}
	
	private static int countBoundaries(List<List<Double>> widths) {
		int total = 1;
		for ( List<Double> dl : widths )
			total += 2*dl.size();
		return total;
	}
	
	private static int sampleScore(List<List<Double>> widths, double[] sizes, double[] boundaries, int[] profile) {
		int i = 0;
		Arrays.fill(profile, 0);
		Arrays.fill(boundaries, Double.POSITIVE_INFINITY);
		List<List<WeightedInterval>> intervals = new ArrayList<List<WeightedInterval>>(widths.size());
		int boundaryInd = 0;
		for ( List<Double> l : widths) {
			Collections.shuffle(l);
			// Asks for one more space than there are intervals, covering the gaps before, between
			// and after them.
			double[] spaces = SampleComposition.sampleContinuous(l.size()+1,sizes[i]);
			i++;
			List<WeightedInterval> lwi = createInterval(l, spaces);
			intervals.add(lwi);
			for ( WeightedInterval wi : lwi ) {
				boundaries[boundaryInd++] = wi.start;
				boundaries[boundaryInd++] = wi.end;
			}
		}
		Arrays.sort(boundaries);
		for ( List<WeightedInterval> interval : intervals ) {
			int ind = 0;
			for ( WeightedInterval wi : interval ) {
				while ( boundaries[ind] < wi.start )
					ind++;
				// profile[ind] counts intervals covering the span that starts at boundaries[ind];
				// since one sample's intervals do not overlap, each sample adds at most one per
				// span.
				while ( boundaries[ind] < wi.end ) {
					profile[ind]++;
					ind++;
				}
			}
		}
		return Array.max(profile);
	}
	
	public double pvalue(int count) {
		return pvalue[count];
	}
	private static List<WeightedInterval> createInterval(List<Double> sizes, double[] spaces) {
		List<WeightedInterval> result = new ArrayList<WeightedInterval>(sizes.size());
		double current = 0;
		for ( int i = 0; i < sizes.size(); i++ ) {
			current += spaces[i];
			double next = current+sizes.get(i);
			result.add(new WeightedInterval(current,next,1));
			current = next;
		}
		return result;
	}
	
	private static double[] generateSizes(List<List<Double>> widths, double totalSize) {
		double[] result = new double[widths.size()];
		int		count = 0;
		for ( List<Double> entry : widths ) {
			double total = 0;
			for ( double d : entry )
				total += d;
			double diff = totalSize-total;
			// Free space is clamped at 0 when a sample's widths exceed the segment length.
			result[count++] = diff >= 0 ? diff : 0;
		}
		return result;
	}
}

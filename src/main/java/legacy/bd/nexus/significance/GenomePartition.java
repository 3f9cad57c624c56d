/*
 * Holds one ChromosomePartition per chromosome index and combines several such genome tracks.
 * aggregate takes, for each chromosome, the sorted union of all inputs' boundaries from
 * allBoundaries. It then sums each input's value at every new interval start, read with a
 * forward-only seqAcc, so each result interval holds the total over the inputs. chrom returns an
 * empty partition for indexes past the stored list, so inputs with fewer chromosomes contribute 0
 * there.
 */
package legacy.bd.nexus.significance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.util.Array;
import legacy.bd.util.DoubleList;
import legacy.bd.util.IntList;

public class GenomePartition {
	List<ChromosomePartition> chromValues;
	GenomePartition(ValuedRegionList<Double> entries) {
		this(new ValuedGenome<Double>(entries));
	}

	GenomePartition(ValuedGenome<Double> entries) {
		chromValues = new ArrayList<ChromosomePartition>();
		for ( int i = 0; i <= entries.highestChromosomeIndex(); i++ )
			chromValues.add(new ChromosomePartition(entries.get(i)));
	}

	GenomePartition(List<ChromosomePartition> chromVals) {
		chromValues = chromVals;
	}

	GenomePartition(List<IntList> boundaries,
					List<DoubleList> values) {
		chromValues = new ArrayList<ChromosomePartition>();
		for ( int i = 0; i < boundaries.size(); i++ )
			chromValues.add(new ChromosomePartition(boundaries.get(i),values.get(i)));
	}

	public ChromosomePartition chrom(int ind) {
		if ( ind < chromValues.size() )
			return chromValues.get(ind);
		return new ChromosomePartition();
	}

	public int chromCount() {return chromValues.size();}

	public static GenomePartition aggregate(List<GenomePartition> vals) {
		List<IntList> boundaries = allBoundaries(vals);
		List<DoubleList> values = new ArrayList<DoubleList>();
		for ( int chrom = 0; chrom < boundaries.size(); chrom++ ) {
			IntList chromBoundaries = boundaries.get(chrom);
			DoubleList result;
			// A chromosome with no boundaries in any input gets no values; otherwise there is one
			// value fewer than boundaries.
			if ( chromBoundaries.size() > 0 )
				result = new DoubleList(new double[chromBoundaries.size()-1]);
			else
				result = new DoubleList(0);
			for ( GenomePartition gp : vals ) {
				SequentialAccessor acc = gp.chrom(chrom).seqAcc();
				for ( int i = 0; i < chromBoundaries.size()-1; i++ ) {
					// Starts are visited in ascending order, as seqAcc requires: A = [0,10) with
					// value 1 and B = [5,15) with value 2 give boundaries {0,5,10,15} and values
					// [1,3,2].
					double v = acc.valueAt(chromBoundaries.get(i));
					result.set(i,result.get(i)+v);
				}
			}
			values.add(result);
		}
		return new GenomePartition(boundaries,values);
	}

	public static List<IntList> allBoundaries(List<GenomePartition> vals) {
		int maxSize = largestChromosomeCount(vals);
		List<IntList> result = new ArrayList<IntList>();
		for ( int i = 0; i < maxSize; i++ ) {
			HashSet<Integer> inds = new HashSet<Integer>();
			for ( GenomePartition gp : vals )
				inds.addAll(gp.chrom(i).boundaries());
			// The set removes boundaries shared by several inputs, and sorting restores the
			// ascending order that the partitions and their accessors rely on.
			int[] indArray = Array.toIntArray(inds);
			Arrays.sort(indArray);
			result.add(new IntList(indArray));
		}
		return result;
	}

	public static int largestChromosomeCount(List<GenomePartition> vals) {
		int largest = 0;
		for ( GenomePartition gp : vals )
			largest = Math.max(largest,gp.chromCount());
		return largest;
	}

	public double maxValue() {
		double result = Double.NEGATIVE_INFINITY;
		for ( ChromosomePartition c : chromValues )
			result = Math.max(result, c.maxValue());
		return result;
	}

	public double minValue() {
		double result = Double.POSITIVE_INFINITY;
		for ( ChromosomePartition c : chromValues )
			result = Math.min(result, c.minValue());
		return result;
	}

	/**
	 * One row per chromosome of this partition, each holding vals' values at this partition's
	 * interval starts.
	 */
	public double[][] repartition(GenomePartition vals) {
		double[][] result = new double[chromValues.size()][];
		for ( int i = 0; i < result.length; i++ )
			result[i] = chrom(i).repartition(vals.chrom(i));
		return result;
	}
}

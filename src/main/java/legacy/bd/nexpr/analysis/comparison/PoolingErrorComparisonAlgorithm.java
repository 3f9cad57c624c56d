/*
 * Computes each row's mean difference between the two sides of a comparison, together with a
 * p-value whose error variance is pooled from rows of similar intensity. Rows are ordered by their
 * finite mean across all samples. A sliding window over that order sums the within-group sums of
 * squares and degrees of freedom until about the configured degrees of freedom are covered. Each
 * row's t-test then uses the window's pooled variance instead of the row's own.
 */
package legacy.bd.nexpr.analysis.comparison;

import java.util.List;

import legacy.bd.math.MeanVar;
import legacy.bd.math.Probability;
import legacy.bd.math.datamatrix.DataMatrix;
import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.util.IndexSorter;
import legacy.bd.util.Misc;
import legacy.bd.util.Pair;

public class PoolingErrorComparisonAlgorithm extends AbstractComparisonAlgorithm {
	private int dofWindowSize;
	public PoolingErrorComparisonAlgorithm(int windowSizeInDof)
	{
		this.dofWindowSize = windowSizeInDof;
	}
	@Override
	public void computeValues(DataMatrix<String, Sample> data, List<Comparison> comparisons, double[][] values, double[][] pvalues) {
		// The intensity order uses every sample, not just one comparison, so it is computed once
		// and shared by all comparisons.
		int[] inds = intensityOrder(data);
		for (int i=0;i<comparisons.size();++i)
		{
			computeComparison(data, inds, comparisons.get(i), values[i], pvalues[i]);
		}
	}
	private void computeComparison(DataMatrix<String, Sample> data, int[] order, Comparison comparison, double[] values, double[] pvalues)
	{
		double totalSS = 0;
		double totalDofs = 0;
		Pair<DataMatrix<String,Sample>,DataMatrix<String,Sample>> splitData = split(data,comparison);
		DataMatrix<String,Sample> left = splitData.first;
		DataMatrix<String,Sample> right = splitData.second;
		
		double[] ss = new double[values.length];
		double[] dof = new double[values.length];
		for (int i=0;i<values.length;++i)
		{
			MeanVar lv = new MeanVar(left.row(i));
			MeanVar rv = new MeanVar(right.row(i));
			values[i] = lv.mean-rv.mean;
			if (Misc.isFinite(values[i]))
			{
				ss[i] = lv.ss() + rv.ss();
				// Degrees of freedom are n1 + n2 - 2; for example, counts 3 and 4 give 5.
				dof[i] = lv.count + rv.count - 2;
			}
			else
			{
				ss[i] = 0;
				dof[i] = 0; 
			}
		}
		// The seed window takes rows from the start of the intensity order until its total degrees
		// of freedom reach dofWindowSize or the rows run out.
		int lowerEdge = 0;
		int upperEdge=0;
		while (totalDofs < dofWindowSize && upperEdge < order.length)
		{
			int row = order[upperEdge];
			totalSS += ss[row];
			totalDofs += dof[row];
			++upperEdge;
		}
		
		for (int i = 0; i < order.length; ++i) {
			// The upper edge is pushed out to at least lowerEdge + 2*(i - lowerEdge), so row i
			// stays roughly centred. For example, with lowerEdge 0 and i 10, the upper edge grows
			// to 20.
			int impliedUpperEdge = lowerEdge + (i - lowerEdge) *2;
			while (upperEdge < order.length && upperEdge < impliedUpperEdge) {
				int upperRow = order[upperEdge];
				totalSS += ss[upperRow];
				totalDofs += dof[upperRow];
				++upperEdge;
			}
			int lowerRow = order[lowerEdge];
			double lowerEdgeDof = dof[lowerRow];
			// Rows are dropped from the lower edge only while the window would still exceed
			// dofWindowSize without them.
			while (totalDofs - lowerEdgeDof > dofWindowSize)
			{
				totalDofs -= lowerEdgeDof;
				totalSS -= ss[lowerRow];
				++lowerEdge;
				lowerRow = order[lowerEdge];
				lowerEdgeDof = dof[lowerRow];
			}
			int row = order[i];
			// A non-finite difference gets a p-value of 1.0, so it is never called significant.
			if (Misc.isFinite(values[row]))
				pvalues[row] = pvalue(values[row], left.row(row).finiteCount(), right.row(row).finiteCount(), totalSS, totalDofs);
			else
				pvalues[row] = 1.0;
		}
	}

	/**
	 * Returns row indexes sorted by each row's finite mean, with the means narrowed to float
	 * before sorting.
	 */
	private int[] intensityOrder(DataMatrix<String, Sample> data) {
		float[] means = new float[data.rows()];
		for (int i=0;i<means.length;++i)
		{
			means[i] = (float)data.row(i).finiteMean();
		}
		return IndexSorter.sortedInds(means);
	}
	private double pvalue(double value, int n1, int n2, double newSS,
			double newDof) {
		// The pooled variance is s2 = SS/dof, and the square root of fstat is the absolute t
		// statistic. For example, a value of 2 with s2 = 1 and n1 = n2 = 2 gives fstat = 4/(1*1) =
		// 4 and t = 2.
		double s2 = newSS/newDof;
		double fstat = value*value/(s2*(1.0/n1+1.0/n2));
		return Probability.twoTailedTtest(newDof, Math.sqrt(fstat));
	}
}

/*
 * Computes, per comparison and row, the difference of side means and a two-tailed t-test p-value
 * that uses only that row's own samples, with no pooling across rows.
 */
package legacy.bd.nexpr.analysis.comparison;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.math.MeanVar;
import legacy.bd.math.datamatrix.DataMatrix;
import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.util.Pair;

public class VanillaComparisonAlgorithm extends AbstractComparisonAlgorithm {
	@Override
	public void computeValues(DataMatrix<String, Sample> data, List<Comparison> comparisons, double[][] values, double[][] pvalues) {
		// Each comparison is split once, and the split is reused for every row instead of being
		// repeated per row.
		List<Pair<DataMatrix<String,Sample>,DataMatrix<String,Sample>>> pairs = new ArrayList<Pair<DataMatrix<String,Sample>,DataMatrix<String,Sample>>>();
		for (Comparison comp:comparisons)
		{
			pairs.add(split(data,comp));
		}
		for (int i=0;i<data.rows();++i)
		{
			for (int compInd=0;compInd<comparisons.size();++compInd)
				setRowValue(i,pairs.get(compInd),values[compInd],pvalues[compInd]);
		}
	}

	private void setRowValue(int r, Pair<DataMatrix<String, Sample>, DataMatrix<String, Sample>> sides, double[] vals, double[] pvals) {
		MeanVar left = new MeanVar(sides.first.row(r));
		MeanVar right = new MeanVar(sides.second.row(r));
		// The left side minus the right side means a positive value when the samples with a
		// positive side have the higher mean.
		vals[r] = left.mean - right.mean;
		pvals[r] = left.twoTailedTtest(right);
	}

}

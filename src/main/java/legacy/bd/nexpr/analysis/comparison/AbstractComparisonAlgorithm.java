/*
 * Base class for comparison algorithms. It splits a matrix's sample columns into two sides by the
 * sign the comparison gives each sample. Samples with a positive side form the first matrix and
 * samples with a negative side form the second. A sample with side zero is left out of both.
 */
package legacy.bd.nexpr.analysis.comparison;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.math.datamatrix.DataMatrix;
import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.util.Lists;
import legacy.bd.util.Pair;

abstract public class AbstractComparisonAlgorithm implements ComparisonAlgorithm {
	protected Pair<DataMatrix<String,Sample>,DataMatrix<String,Sample>> split(DataMatrix<String,Sample> matrix, Comparison comp)
	{
		List<Integer> left = new ArrayList<Integer>();
		List<Integer> right = new ArrayList<Integer>();
		List<Sample> samples = matrix.colHeaders();
		
		for (int i=0;i<samples.size();++i)
		{
			double side = comp.getSampleSide(samples.get(i));
			if (side > 0)
				left.add(i);
			else if (side < 0)
				right.add(i);
		}
		// Within each side, the columns keep the order of the matrix's column headers.
		return Pair.create(matrix.columns(Lists.toInt(left)),matrix.columns(Lists.toInt(right)));
	}

}

/*
 * Contract for algorithms that fill, for each comparison, one array of differences and one array
 * of p-values.
 */
package legacy.bd.nexpr.analysis.comparison;

import java.util.List;

import legacy.bd.math.datamatrix.DataMatrix;
import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexpr.model.Sample;

public interface ComparisonAlgorithm {
	/**
	 * The arrays are indexed [comparison][row], are allocated by the caller and are filled in
	 * place.
	 */
	void computeValues(DataMatrix<String,Sample> sampleData, List<Comparison> comparisons, double[][] changes, double[][] pvalues);
}

/*
 * Standardises each value as (value - row mean) / row standard deviation. The per-row statistics
 * come from MeanVar once, at construction. With replaceNonFinite set, any non-finite result reads
 * as 0.
 */
package legacy.bd.math.datamatrix;

import legacy.bd.math.MeanVar;
import legacy.bd.util.Misc;

public class RowBasedZScoreDataMatrix<R,C> extends AbstractTransformDataMatrix<R,C> {
	private boolean replaceNonFinite;
	private double[] means;
	private double[] stdevs;

	public RowBasedZScoreDataMatrix(DataMatrix<R, C> underlying, boolean replaceNonFiniteEntries) {
		super(underlying);
		this.replaceNonFinite = replaceNonFiniteEntries;
		createMeanStdevs();
	}
	private void createMeanStdevs() {
		means = new double[rows()];
		stdevs = new double[rows()];
		for (int i = 0; i < means.length; i++) {
			MeanVar mv = new MeanVar(underlying.row(i), replaceNonFinite);
			means[i]  =mv.mean;
			stdevs[i] = mv.stdev();
		}
	}

	@Override
	public double value(int row, int col) {
		double result = underlying.value(row, col)-means[row];
		// Skipping the division when the value equals the mean gives 0 even when the row's
		// deviation is 0. Example: value 5, mean 3 and deviation 2 give 1.0.
		if( result!=0) {
			result/=stdevs[row];
		}
		if(replaceNonFinite && !Misc.isFinite(result)) return 0;
		return result;
	}
	@Override
	public String toString() {
		return super.toString()+this.sizeString();
	}
}

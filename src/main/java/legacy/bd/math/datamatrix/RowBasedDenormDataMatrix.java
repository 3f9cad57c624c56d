/*
 * Centres each row by subtracting its mean, which MeanVar computes once in the constructor, so
 * later changes to the underlying data do not update the means.
 */
package legacy.bd.math.datamatrix;

import legacy.bd.math.MeanVar;
import legacy.bd.util.Misc;

public class RowBasedDenormDataMatrix<R,C> extends
AbstractTransformDataMatrix<R, C> {
	private boolean replaceNonFinite;
	private double[] means;
	public RowBasedDenormDataMatrix(DataMatrix<R, C> underlying, boolean replaceNonFiniteEntries) {
		super(underlying);
		// Must be set before createMean, which passes it to MeanVar.
		this.replaceNonFinite = replaceNonFiniteEntries;
		createMean();
	}

	private void createMean() {
		means = new double[rows()];
		for (int i = 0; i < means.length; i++) {
			MeanVar mv = new MeanVar(underlying.row(i), replaceNonFinite);
			means[i]  =mv.mean; 
		}
	}
	@Override
	public double value(int row, int col) {
		double result = underlying.value(row, col)-means[row];
		if(replaceNonFinite && !Misc.isFinite(result)) return 0;
		return result;
	}

}

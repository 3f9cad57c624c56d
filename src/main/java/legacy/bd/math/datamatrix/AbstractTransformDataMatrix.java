/*
 * Wraps another matrix and reuses its row and column headers unchanged, so a subclass only defines
 * how each value is derived. getUnderlyingValue returns the raw value at the same position.
 */
package legacy.bd.math.datamatrix;

import java.util.List;

public abstract class AbstractTransformDataMatrix<R,C> extends AbstractDataMatrix<R,C> {


	protected DataMatrix<R, C> underlying;

	public AbstractTransformDataMatrix(DataMatrix<R, C> underlyingMatrix) {
		underlying = underlyingMatrix;
	}

	@Override
	public abstract double value(int row, int col);

	@Override
	public List<R> rowHeaders() {
		return underlying.rowHeaders();
	}

	@Override
	public List<C> colHeaders() {
		return underlying.colHeaders();
	}
	public double getUnderlyingValue(int row, int col) {
		return underlying.value(row, col);
	}
	@Override
	public String toString() {
		return super.toString() + sizeString()+" underlying:"+underlying;
	}
}

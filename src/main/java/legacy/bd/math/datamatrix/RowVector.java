/*
 * Live view of one row: every read goes to the matrix, so the length and labels follow its current
 * columns and column headers.
 */
package legacy.bd.math.datamatrix;

import java.util.List;

public class RowVector<T> extends AbstractDataVector<T> {
	DataMatrix<?, T> underlying;
	int row;
	public RowVector(DataMatrix<?, T> mat, int rowInd) {
		this.underlying = mat;
		this.row = rowInd;
	}

	@Override	public double value(int ind) {
		return underlying.value(row, ind);
	}

	@Override	public int size() {
		return underlying.cols();
	}

	@Override
	public List<T> labels() {
		return underlying.colHeaders();
	}
}

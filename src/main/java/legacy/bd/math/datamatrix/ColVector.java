/*
 * Live view of one column: every read goes to the matrix, so the length and labels follow its
 * current rows and row headers.
 */
package legacy.bd.math.datamatrix;

import java.util.List;

public class ColVector<T> extends AbstractDataVector<T> {
	DataMatrix<T, ?> underlying;
	int col;
	public ColVector(DataMatrix<T, ?> mat, int colInd) {
		this.underlying = mat;
		this.col = colInd;
	}

	@Override	public double value(int ind) {
		return underlying.value(ind, col);
	}

	@Override	public int size() {
		return underlying.rows();
	}

	@Override
	public List<T> labels() {
		return underlying.rowHeaders();
	}
}

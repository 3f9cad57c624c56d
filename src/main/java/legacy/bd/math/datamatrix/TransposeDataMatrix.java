/*
 * Swaps the rows and columns of another matrix without copying: sizes, headers, values and vectors
 * are all forwarded with the roles exchanged, so row r here is column r of the underlying matrix.
 * Column selection wraps this transpose in a DataSubMatrix, because the underlying matrix's own
 * columns are the rows here.
 */
package legacy.bd.math.datamatrix;

import java.util.List;
import java.util.Map;

import legacy.bd.util.Maps;

public class TransposeDataMatrix <R,C> implements DataMatrix<R, C> {
	private final DataMatrix<C,R> underlying;
	public static <R,C> TransposeDataMatrix<R,C> create(DataMatrix<C,R> data) {
		return new TransposeDataMatrix<R, C>(data);
	}
	public TransposeDataMatrix(DataMatrix<C, R> u) {
		this.underlying = u;
	}

	@Override
	public int rows() {
		return underlying.cols();
	}

	@Override
	public int cols() {
		return underlying.rows();
	}

	@Override
	public double value(int row, int col) {
		return underlying.value(col, row);
	}

	@Override
	public List<R> rowHeaders() {
		return underlying.colHeaders();
	}

	@Override
	public List<C> colHeaders() {
		return underlying.rowHeaders();
	}

	@Override
	public DataVector<C> row(int r) {
		return underlying.col(r);
	}

	@Override
	public DataVector<R> col(int c) {
		return underlying.row(c);
	}

	@Override
	public DataMatrix<R, C> columns(int[] cols) {
		return new DataSubMatrix<R, C>(this,null,cols);
	}

	@Override
	public DataMatrix<R, C> columns(List<C> cols) {
		return columns(getInds(colHeaders(),cols));
	}
	/**
	 * Keeps the order of cols. A header absent from the map gives null, and unboxing it throws
	 * NullPointerException.
	 */
	private static <T> int[] getInds(List<T> mainList, List<T> cols) {
		int[] result = new int[cols.size()];
		Map<T, Integer> inds = Maps.indexMap(mainList);
		for (int i = 0; i < result.length; i++) {
			result[i] = inds.get(cols.get(i));
		}
		return result;
	}
	@Override
	public List<DataVector<C>> rowsAsList() {
		return underlying.colsAsList();
	}

	@Override
	public List<DataVector<R>> colsAsList() {
		return underlying.rowsAsList();
	}

}

/*
 * Base for labelled matrices: subclasses supply value and the header lists, and sizes come from
 * the header lengths. Rows, columns and column selections are views that read back through this
 * matrix, not copies. Selecting columns by header turns each header into its position and wraps
 * this matrix in a DataSubMatrix with no row array, which keeps every row.
 */
package legacy.bd.math.datamatrix;

import java.util.List;
import java.util.Map;

import legacy.bd.util.Maps;
import legacy.bd.util.WrappedList;

public abstract class AbstractDataMatrix <R,C> implements DataMatrix<R, C> {

	public int rows() {
		return rowHeaders().size();
	}

	public List<DataVector<C>> rowsAsList() {
		return new RowList();
	}

	public int cols() {
		return colHeaders().size();
	}

	public List<DataVector<R>> colsAsList() {
		return new ColList();
	}


	@Override
	public DataVector<C> row(int r) {
		return new RowVector<C>(this,r);
	}

	@Override
	public DataVector<R> col(int c) {
		return new ColVector<R>(this,c);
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
	 * Keeps the order of cols, so result[i] is the position of cols.get(i) in mainList. A header
	 * absent from the map gives null, and unboxing it throws NullPointerException.
	 */
	private static <T> int[] getInds(List<T> mainList, List<T> cols) {
		int[] result = new int[cols.size()];
		Map<T, Integer> inds = Maps.indexMap(mainList);
		for (int i = 0; i < result.length; i++) {
			result[i] = inds.get(cols.get(i));
		}
		return result;
	}

	private class RowList extends WrappedList<DataVector<C>> {
		@Override
		public DataVector<C> get(int index) {	return row(index);			}

		@Override
		public int size() {	return rows();			}
	}
	/**
	 * Used by toString overrides; for example, 3 rows and 5 columns give "[3 , 5]".
	 */
	protected String sizeString() {
		return "["+rows()+" , "+cols()+"]";
	}
	private class ColList extends WrappedList<DataVector<R>> {
		@Override
		public DataVector<R> get(int index) {	return col(index);			}

		@Override
		public int size() {	return cols();			}
	}
}

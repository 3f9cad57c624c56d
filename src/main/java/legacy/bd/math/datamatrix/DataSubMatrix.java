/*
 * View of selected rows and columns of another matrix. Each index array maps a position here to a
 * position in the underlying matrix, and a null array keeps every row or column in its own order.
 * Wrapping a DataSubMatrix composes the arrays and points at that view's underlying matrix, so
 * stacked selections read through only one level of indexing. Headers are built once in the
 * constructor.
 */
package legacy.bd.math.datamatrix;

import java.util.List;

import legacy.bd.util.IndexedList;

public class DataSubMatrix<R,C> extends AbstractDataMatrix<R,C> {

	DataMatrix<R,C> underlying;
	int[] columns;
	List<C> columnHeaders;
	int[] rows;
	List<R> rowHeaders;

	/**
	 * Selects columns only; rows are those of the underlying matrix.
	 */
	public DataSubMatrix(DataMatrix<R, C> underlyingMatrix, int[] cols) {
		// Matches the exact class only, so a subclass of DataSubMatrix is wrapped like any other
		// matrix.
		if(underlyingMatrix.getClass().equals(DataSubMatrix.class) ) {
			@SuppressWarnings("unchecked")
			DataSubMatrix<R,C> scm = (DataSubMatrix<R,C>) underlyingMatrix;
			this.columns = new int[cols.length];
			for (int i = 0; i < columns.length; i++) {
				columns[i]=scm.columns==null ? cols[i] : scm.columns[cols[i]];
			}
			// The row selection is carried over from the wrapped view; this constructor adds none
			// of its own.
			this.rows = scm.rows;
			this.underlying = scm.underlying;
		} else {
			this.underlying = underlyingMatrix;
			this.columns = cols;
		}


		columnHeaders = new IndexedList<C>(underlying.colHeaders(),columns);
		rowHeaders = extractHeaders(underlying.rowHeaders(), rows);
	}

	public DataSubMatrix(DataMatrix<R, C> underlyingMatrix,
			int[] rowInds, int[] colInds) {
		if(underlyingMatrix.getClass().equals(DataSubMatrix.class) ) {
			@SuppressWarnings("unchecked")
			DataSubMatrix<R,C> scm = (DataSubMatrix<R,C>) underlyingMatrix;
			this.columns = compose(scm.columns, colInds);
			this.rows = compose(scm.rows, rowInds);
			this.underlying = scm.underlying; // skip intermediate level
		} else {
			this.underlying = underlyingMatrix;
			this.columns = colInds;
			this.rows = rowInds;
		}
		columnHeaders = extractHeaders(underlying.colHeaders(), columns);
		rowHeaders = extractHeaders(underlying.rowHeaders(), rows);

	}
	/**
	 * Maps each top index through underlying, and null on either side acts as the identity.
	 * Example: underlying [5,7,9] with top [2,0] gives [9,5].
	 */
	private static int[] compose(int[] underlying, int[] top) {
		if(underlying==null) return top;
		if(top==null) return underlying;
		int[] result = new int[top.length];
		for (int i = 0; i < result.length; i++) {
			result[i]=underlying[top[i]];
		}
		return result;
	}
	private static <T> List<T> extractHeaders(List<T> list, int[] inds) {
		if(inds == null) return list;
		return new IndexedList<T>(list, inds);
	}

	@Override
	public double value(int row, int col) {
		final int r = rows==null ? row : rows[row];
		final int c = columns==null ? col : columns[col];
		return underlying.value(r,c);
	}

	@Override
	public List<R> rowHeaders() {
		return rowHeaders;
	}

	@Override
	public List<C> colHeaders() {
		return columnHeaders;
	}


	@Override
	public String toString() {
		return super.toString() + sizeString() +" underlying:"+underlying;
	}

}

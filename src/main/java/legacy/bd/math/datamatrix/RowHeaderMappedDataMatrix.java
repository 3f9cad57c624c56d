/*
 * Presents another matrix with each row header replaced by the mapper's result, while values,
 * column headers and rows pass straight through. The mapped headers are built once in the
 * constructor. Column selections create a new instance over the underlying selection, which runs
 * the mapper again. Columns come from ColVector over this instance, so they carry the mapped
 * headers as labels.
 */
package legacy.bd.math.datamatrix;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.util.Fun;

public class RowHeaderMappedDataMatrix<R, C, r> implements DataMatrix<R, C> {
	private DataMatrix<r,C> underlying;
	private Fun<r, R> mapper;
	private ArrayList<R> rowHeaders;
	public RowHeaderMappedDataMatrix(DataMatrix<r,C> orig, Fun<r, R> rowMapper) {
		this.underlying = orig;
		this.mapper =rowMapper;
		final List<r> undHdr = this.underlying.rowHeaders();
		this.rowHeaders = new ArrayList<R>(undHdr.size());
		for(r origHdr: undHdr) {
			this.rowHeaders.add(mapper.eval(origHdr));
		}
	}
	@Override
	public int rows() {
		return underlying.rows();
	}

	@Override
	public int cols() {
		return underlying.cols();
	}

	@Override
	public double value(int row, int col) {
		return underlying.value(row,col);
	}

	/**
	 * Runs the mapper again and returns a new list on every call, whereas rowHeaders returns the
	 * list built in the constructor.
	 */
	public List<R> rowsHeaders() {
		final List<r> undHdr = this.underlying.rowHeaders();
		final List<R> result = new ArrayList<R>(undHdr.size());
		for(r orig: undHdr) {
			result.add(mapper.eval(orig));
		}
		return result;
	}

	@Override
	public List<R> rowHeaders() {
		return rowHeaders;
	}

	@Override
	public List<C> colHeaders() {
		return underlying.colHeaders();
	}

	@Override
	public DataVector<C> row(int r) {
		// A row is labelled by column headers, which are not mapped, so the underlying row can be
		// returned as it is.
		return underlying.row(r);
	}

	@Override
	public DataVector<R> col(int c) {
		throw new UnsupportedOperationException("inefficient");
	}

	@Override
	public DataMatrix<R, C> columns(int[] cols) {
		return new RowHeaderMappedDataMatrix<R, C,r>(underlying.columns(cols), mapper);
	}

	@Override
	public DataMatrix<R, C> columns(List<C> cols) {
		return new RowHeaderMappedDataMatrix<R, C,r>(underlying.columns(cols), mapper);
	}

	@Override
	public List<DataVector<C>> rowsAsList() {
		return underlying.rowsAsList();
	}

	@Override
	public List<DataVector<R>> colsAsList() {
		ArrayList<DataVector<R>> result = new ArrayList<DataVector<R>>(cols());
		for (int i = 0; i < cols(); i++) {
			result.add(new ColVector<R>(this, i));
		}
		return result;
	}

}

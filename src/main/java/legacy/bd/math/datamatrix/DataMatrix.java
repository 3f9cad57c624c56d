package legacy.bd.math.datamatrix;

import java.util.List;

public interface DataMatrix <R, C> {
	int rows();
	int cols();
	double value(int row, int col);
	List<R> rowHeaders();
	List<C> colHeaders();
	DataVector<C> row(int row);
	DataVector<R> col(int col);
	/**
	 * Indices refer to this matrix's columns; the result keeps rows and headers in step.
	 */
	DataMatrix<R, C> columns(int[] cols);
	/**
	 *
	 * @param cols coloumns to extract. Not guaranteed to be in same order as <tt>cols</tt>.
	 */
	DataMatrix<R,C> columns(List<C> cols);
	/**
	 * These views may be live rather than copies.
	 */
	List<DataVector<C>> rowsAsList();
	List<DataVector<R>> colsAsList();

}

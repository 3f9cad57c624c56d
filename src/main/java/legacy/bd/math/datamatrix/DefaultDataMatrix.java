/*
 * Matrix backed by a row-major double array, kept by reference along with the header lists. rows
 * and cols come from the header sizes, not from the array, so the array must be at least that
 * large.
 */
package legacy.bd.math.datamatrix;

import java.util.List;

public class DefaultDataMatrix<R,C> extends AbstractDataMatrix<R,C> {

	List<R> rowHeaders;
	List<C> colHeaders;
	double[][] values;

	public DefaultDataMatrix(List<R> rowHead, List<C> colHead, double[][] vals) {
		this.rowHeaders = rowHead;
		this.colHeaders = colHead;
		this.values = vals;
	}

	@Override
	public int rows() {
		return rowHeaders.size();
	}

	@Override
	public int cols() {
		return colHeaders.size();
	}

	@Override
	public double value(int row, int col) {
		return values[row][col];
	}

	@Override
	public List<R> rowHeaders() {
		return rowHeaders;
	}

	@Override
	public List<C> colHeaders() {
		return colHeaders;
	}

	@Override
	public String toString() {
		return super.toString() + sizeString();
	}
}

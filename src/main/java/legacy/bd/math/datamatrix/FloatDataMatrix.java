/*
 * Same layout as DefaultDataMatrix but holds floats, widened to double on each read. The headers
 * and the row-major array are kept by reference, and sizes come from the headers.
 */
package legacy.bd.math.datamatrix;

import java.util.List;

public class FloatDataMatrix<R,C> extends AbstractDataMatrix<R,C> {

	List<R> rowHeaders;
	List<C> colHeaders;
	float[][] values;

	public FloatDataMatrix(List<R> rowHead, List<C> colHead, float[][] vals) {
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

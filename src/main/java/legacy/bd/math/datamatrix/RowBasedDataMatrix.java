/*
 * Matrix whose rows are the given vectors, read through on every value call. Column headers are
 * the first vector's labels, so at least one row is required, and row headers are an IndList sized
 * at construction.
 */
package legacy.bd.math.datamatrix;

import java.util.List;

import legacy.bd.util.IndList;

public class RowBasedDataMatrix<C> extends AbstractDataMatrix<Integer,C> {

	List<DataVector<C>> entries;
	List<Integer> rowHeaders;

	public RowBasedDataMatrix(List<DataVector<C>> rows) {
		entries = rows;
		rowHeaders = new IndList(entries.size());
	}

	@Override
	public double value(int row, int col) {
		return entries.get(row).value(col);
	}

	@Override
	public List<Integer> rowHeaders() {
		return rowHeaders;
	}

	@Override
	public List<C> colHeaders() {
		return entries.get(0).labels();
	}

	@Override
	public String toString() {
		return super.toString()+this.sizeString();
	}
}

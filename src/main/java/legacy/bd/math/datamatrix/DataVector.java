/*
 * Labelled doubles read by index, with summaries of the finite values.
 */
package legacy.bd.math.datamatrix;

import java.util.List;

public interface DataVector<T> {
	double value(int ind);
	int size();
	List<T> labels();
	double finiteMean();
	int finiteCount();
	double[] materialize();
}

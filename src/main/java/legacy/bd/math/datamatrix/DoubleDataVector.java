/*
 * Vector over a double array and a label list, both kept by reference. The size comes from the
 * array, and underlyingArray returns that same array, so writes through it change this vector.
 */
package legacy.bd.math.datamatrix;

import java.util.List;

public class DoubleDataVector<T> extends AbstractDataVector<T> {

	private double[] values;
	private List<T> labels;
	public DoubleDataVector(double[] vs, List<T> ls) {
		this.labels = ls;
		this.values = vs;
	}
	@Override
	public double value(int ind) {
		return values[ind];
	}

	@Override
	public int size() {
		return values.length;
	}
	@Override
	public List<T> labels() {
		return labels;
	}

	public double[] underlyingArray() {
		return values;
	}

}

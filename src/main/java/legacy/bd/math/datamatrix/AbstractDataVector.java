/*
 * Builds vector summaries from value and size alone, so a subclass only has to supply those and
 * labels.
 */
package legacy.bd.math.datamatrix;

import legacy.bd.util.Misc;

public abstract class AbstractDataVector<T> implements DataVector<T> {

	@Override
	public double finiteMean() {
		int count = 0;
		double total = 0;
		for (int i = 0; i < size(); i++) {
			final double v = value(i);
			if(Misc.isFinite(v)) {
				total+=v;
				count++;
			}
		}
		// With no finite value this is 0.0/0, which gives NaN.
		return total/count;
	}

	@Override
	public int finiteCount() {
		int count = 0;
		for (int i = 0; i < size(); i++) {
			if(Misc.isFinite(value(i))) {
				count++;
			}
		}
		return count;
	}
	@Override
	public double[] materialize() {
		// Fills a new array, so later writes to it leave the vector unchanged.
		double[] result = new double[size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = value(i);
		}
		return result;
	}
}

/*
 * Supplies the base PValueManager with sum-of-squares scorers over one fixed value array.
 */
package legacy.bd.nexus.ui.comparison.continuous;

public class WithinClassSumOfSquaresPValueManager extends PValueManager {
		
	double[] values;
	
	public WithinClassSumOfSquaresPValueManager(double[] vals, int maxSize) {
		super(vals.length, maxSize);
		values = vals;
	}

	protected PValuer createPValuer(int ind, int maxSize) {
		return new WithinClassSumOfSquaresPValuer(values, ind, maxSize);
	}
		
}

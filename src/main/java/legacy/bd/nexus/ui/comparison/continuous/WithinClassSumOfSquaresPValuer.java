/*
 * Scores an in/out split by the within-group sum of squared deviations from each group's own mean.
 * The score is smaller when the split separates low values from high ones. main builds a scorer
 * over the values 1 to 9 with 4 selected and prints pvalue for several arguments.
 */
package legacy.bd.nexus.ui.comparison.continuous;

public class WithinClassSumOfSquaresPValuer extends PValuer {

	private final double[] values;
	
	
	public WithinClassSumOfSquaresPValuer(double[] vals, int selectedSize, int maximumPermutations) {
		super(vals.length, selectedSize, maximumPermutations);
		values = vals;
	}
	
	protected double score(boolean[] in) {
		double tin = 0;
		double tout = 0;
		for(int i = 0; i < values.length; i++) {
			if(in[i]) {
				tin += values[i];
			} else {
				tout += values[i];
			}
		}
		// e.g. values 1 to 9 with the first four selected give means 2.5 and 7, so err = 5 + 10 =
		// 15. A group with no items gets a NaN mean that the loop below never reads.
		double min = tin / selectedItemCount;
		double mout = tout / (itemCount - selectedItemCount);
		
		double err = 0;
		for(int i = 0; i < values.length; i++) {
			double m = in[i] ? min : mout;
			err += (values[i] - m) * (values[i] - m);
		}
		return err;
	}
	
	public static void main(String[] args) {
		double[] values = new double[] {1,2,3,4,5,6,7,8,9};
		PValuer pv = new WithinClassSumOfSquaresPValuer(values, 4, 100);
		
		System.out.println(pv.pvalue(0));
		System.out.println(pv.pvalue(4));
		System.out.println(pv.pvalue(40));
		System.out.println(pv.pvalue(50));
		System.out.println(pv.pvalue(59));
		System.out.println(pv.pvalue(100));
	}
}

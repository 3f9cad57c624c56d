/*
 * Lowess normalization for two-channel expression data: it fits regressions on the positions where
 * both channels are finite, using the inherited regressions method and smoothing factor, then
 * splits each regression value evenly between the two channels. It is not a global normalization,
 * so globalNormalize is unsupported.
 */
package legacy.bd.nexpr.operations;

import java.util.List;

import legacy.bd.framework.Progress;
import legacy.bd.nexcommon.operations.AbstractLowessNorm;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.util.Array;
import legacy.bd.util.Pair;

public class ExpLowessNorm extends AbstractLowessNorm
	implements TwoChannelExpNormalization {

	public ExpLowessNorm() {
		this(0.2);
	}
	
	public ExpLowessNorm(double smtFactor) {
		super(smtFactor);
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof ExpLowessNorm) {
			ExpLowessNorm n2 = (ExpLowessNorm)obj;
			// Equality depends only on the smoothing factor, which keeps it consistent with the
			// constant hash code.
			return getSmoothingFactor() == n2.getSmoothingFactor();
		}
		return false;
	}

	@Override
	public Pair<double[], double[]> execute(String[] probes, double[] experiment, double[] control) {
		// The same filtered experiment and control arrays are passed both as the data to fit and
		// as the points to evaluate.
		boolean[] finite = Array.and(Array.isFinite(experiment), Array.isFinite(control));
		double[] finiteRegressions = regressions(
				Array.filter(experiment, finite), Array.filter(control, finite),
				Array.filter(experiment, finite), Array.filter(control, finite),
				getSmoothingFactor());

		// Puts the regressions back at their original positions; positions dropped by the finite
		// filter get NaN, so both outputs are NaN there.
		double[] fullRegressions = Array.expand(finiteRegressions, finite, Double.NaN);
		
		double[] lexp = new double[experiment.length];
		double[] lcont = new double[experiment.length];
		for(int i = 0; i < lexp.length; i++) {
			// Half the regression is taken from experiment and added to control, e.g. experiment
			// 5, control 3 and regression 2 give 4 and 4.
			lexp[i] = experiment[i] - (fullRegressions[i] / 2);
			lcont[i] = control[i] + (fullRegressions[i] / 2);
		}
		return new Pair<double[], double[]>(lexp, lcont);
	}

	@Override
	public int hashCode() {
		int hash = 3;
		return hash;
	}

	@Override
	public boolean isGlobal() {
		return false;
	}

	@Override
	public void globalNormalize(List<ExpArray> arrays, Progress progress) {
		throw new UnsupportedOperationException();
	}

}

/*
 * Processes a two-channel array: a subclass supplies probe ids with experiment and control values.
 * Both channels are changed to log base 2 in place, normalized together, and then each channel's
 * replicates are combined separately. Both channels are saved against one probe list. Unlike the
 * single-channel path, normalization and replicate combining run without null checks, so both must
 * be set before runSingle.
 */
package legacy.bd.nexpr.process;

import java.util.Map;

import legacy.bd.framework.Progress;
import legacy.bd.nexcommon.operations.BackgroundCorrection;
import legacy.bd.nexcommon.operations.CombineReplicates;
import legacy.bd.nexcommon.operations.RemoveFlaggedSpots;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.nexpr.operations.ExpNormalization;
import legacy.bd.nexpr.operations.RemoveControlSpots;
import legacy.bd.nexpr.operations.TwoChannelExpNormalization;
import legacy.bd.util.Array;
import legacy.bd.util.Pair;
import legacy.bd.util.Triple;

public abstract class TwoChannelExpProcess extends AbstractExpProcess {
	
	// Steps
	protected BackgroundCorrection backgroundCorrection;
	protected RemoveFlaggedSpots removeFlaggedSpots;
	protected RemoveControlSpots removeControlSpots = new RemoveControlSpots();
	protected TwoChannelExpNormalization normalization;
	protected CombineReplicates combineReplicates;
	
	
	private final static double LOG2 = Math.log(2);
	

	public void setNormalization(TwoChannelExpNormalization norm) {
		this.normalization = norm;
	}
	
	@Override
	protected ExpNormalization getNormalization() {
		return normalization;
	}

	// Setters
	public void setBackgroundCorrection(BackgroundCorrection corr) {
		this.backgroundCorrection = corr;
	}

	public void setRemoveFlaggedSpots(RemoveFlaggedSpots rfs) {
		this.removeFlaggedSpots = rfs;
	}

	public void setCombineReplicates(CombineReplicates cr) {
		this.combineReplicates = cr;
	}
	
	/**
	 * Replaces each value with its log base 2 (ln x / ln 2): 4 becomes 2, 0 becomes negative
	 * infinity and a negative value becomes NaN.
	 */
	private void logInPlace(double[] values) {
		for (int i = 0; i < values.length; i++) {
			values[i] = Math.log(values[i])/LOG2;
		}
	}
	
	@Override
	protected void runSingle(Map<String, String> args, ExpArray array, Progress progress) {
		
		Triple<String[], double[], double[]> result = getValues(array, args);
		validateProbes(array.getArrayType(),result.first);
		
		double[] rExperiment = result.second;
		double[] rControl = result.third;
		
		logInPlace(rExperiment);
		logInPlace(rControl);
		
		
		// Both channels are passed in together so the normalization can use them jointly; it
		// returns the experiment values first and the control values second.
		Pair<double[], double[]> nvalues = normalization.execute(result.first, rExperiment, rControl);
		
		// Each channel is combined on its own, but only the experiment call's probe ids are saved,
		// so both calls must group the probes the same way.
		Pair<String[], double[]> expResults = combineReplicates.combineReplicates(result.first, nvalues.first);
		Pair<String[], double[]> ctrlResults = combineReplicates.combineReplicates(result.first, nvalues.second);
		
		array.save(expResults.first, Array.toFloat(expResults.second), Array.toFloat(ctrlResults.second));
		
	}
	

	
	/**
	 * Returns probe ids, experiment-channel values and control-channel values in matching index
	 * order.
	 */
	protected abstract Triple<String[], double[], double[]> getValues(ExpArray array, Map<String, String> args);
}

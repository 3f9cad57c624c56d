/*
 * Runs one single-channel expression array through a fixed pipeline and saves the result to that
 * array. A subclass supplies probe ids, signal values and flags through getValues. Flagged spots
 * and then control spots are removed, the values are normalized and optionally turned into log
 * base 2, and replicates are combined. Each step is a pluggable operation set before runSingle;
 * flag removal and normalization are skipped when null, while combineReplicates starts as a
 * no-combine operation.
 */
package legacy.bd.nexpr.process;

import java.util.Map;

import legacy.bd.framework.Progress;
import legacy.bd.framework.TimerReporter;
import legacy.bd.nexcommon.operations.BackgroundCorrection;
import legacy.bd.nexcommon.operations.CombineReplicates;
import legacy.bd.nexcommon.operations.RemoveFlaggedSpots;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.nexpr.operations.ExpNoCombineReplicates;
import legacy.bd.nexpr.operations.ExpNormalization;
import legacy.bd.nexpr.operations.ExpSingleChannelNormalization;
import legacy.bd.nexpr.operations.RemoveControlSpots;
import legacy.bd.util.Array;
import legacy.bd.util.Pair;
import legacy.bd.util.Triple;

public abstract class SingleChannelExpProcess extends AbstractExpProcess {

	// Steps
	protected RemoveFlaggedSpots removeFlaggedSpots;
	protected ExpSingleChannelNormalization normalization;
	protected RemoveControlSpots removeControlSpots = new RemoveControlSpots();
	protected BackgroundCorrection backgroundCorrection;
	/**
	 * runSingle calls this without a null check, so it must hold an operation whenever runSingle
	 * runs.
	 */
	protected CombineReplicates combineReplicates = new ExpNoCombineReplicates();
	private final static double LOG2 = Math.log(2);
	
	private ExpArray array;
	
	private boolean performLog = true;
	
	protected boolean flaggedSpotsRemovedLocally; // When set, flagged spots are not removed in runSingle
	
	protected SingleChannelExpProcess() {
	}
	

	@Override
	protected ExpNormalization getNormalization() {
		return normalization;
	}

	@Override
	protected void runSingle(Map<String, String> args, ExpArray array, Progress progress) {
		// Kept so getArray returns the array most recently passed to runSingle.
		this.array = array;
		
		TimerReporter tr = new TimerReporter("Single...runSingle() ");
		tr.showOutput(false);
		
		// The three arrays are parallel by index: probe ids, signal values and per-spot flags.
		Triple<String[], double[], String[]> data = getValues(array, args);
		tr.milReport("getValues done ");
		
		validateProbes(array.getArrayType(), data.first);
		tr.milReport("validateProbes done ");
		
		Pair<String[], double[]> result;
		// Flags are only read here, so a subclass that already dropped flagged spots, or left no
		// flag operation, passes probes and values through unchanged.
		if (!flaggedSpotsRemovedLocally && removeFlaggedSpots != null) {
			result = removeFlaggedSpots.execute(data.first, data.third, data.second, true);
			tr.milReport("removeFlaggedSpotes executed ");
		}
		else
			result = Pair.create(data.first, data.second);
		
		
		String[] controls = array.getControls();
		// Runs only when the array declares control probes; with an empty control list the result
		// passes through.
		if (controls.length > 0) {
			removeControlSpots.setControls(controls);
			result = removeControlSpots.execute(result.first, result.second, false);
			tr.milReport("removeControlSpots done ");
		}
		
		if (normalization != null) {
			result = normalization.normalize(result.first, result.second);
		}
		
		// The log is applied after normalization, so the normalization operation sees raw signal
		// values.
		if (performLog) {
			logInPlace(result.second);
			tr.milReport("logInPlace done ");
		}
		
		// Replicates are combined after the log step, so when performLog is true they are combined
		// on the log 2 scale.
		result = combineReplicates.combineReplicates(result.first, result.second);
		
		String[] probes = result.first;
		float[] vs = Array.toFloat(result.second);
		result = null;
		
		// Values are stored as floats, so doubles lose precision here.
		array.save(probes, vs);
		
		tr.finish();
	}
	
	/**
	 * Must return probe ids, signal values and flags with matching indices; flags are used only
	 * when removeFlaggedSpots is set and flaggedSpotsRemovedLocally is false.
	 */
	protected abstract Triple<String[], double[], String[]> getValues(ExpArray array, Map<String, String> args);

	// Setters
	public void setRemoveFlaggedSpots(RemoveFlaggedSpots remFl) {
		removeFlaggedSpots = remFl;
	}
	

	

	/**
	 * Overwrites each value with its natural log divided by ln 2, giving log base 2: 8 becomes ln
	 * 8 / ln 2 = 3. Zero becomes negative infinity and a negative value becomes NaN.
	 */
	private void logInPlace(double[] values) {
		for (int i = 0; i < values.length; i++) {
			values[i] = Math.log(values[i])/LOG2;
		}
	}
	
	public void setBackgroundCorrection(BackgroundCorrection corr) {
		this.backgroundCorrection = corr;
	}
	
	public void setNormalization(ExpSingleChannelNormalization norm) {
		this.normalization = norm;
	}
	
	public void setCombineReplicates(CombineReplicates cr) {
		this.combineReplicates = cr;
	}
	
	public ExpArray getArray() {
		return array;
	}
	
	public void setPerformLog(boolean value) {
		performLog = value;
	}

}

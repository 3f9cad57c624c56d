package legacy.bd.nexus.settings;

import legacy.bd.nexcommon.settings.StepAdapter;

/**
 * A point-to-call type with the standard probe steps after its own ones: combining replicates
 * within the array, systematic correction for the type and recentering.
 */
public abstract class StandardPointToCallProcessingType extends AbstractPointToCallProcessingType {

	protected StandardPointToCallProcessingType(String name, StepAdapter[] steps, double sigThreshold) {
		this(name, steps, sigThreshold, false);
	}

	protected StandardPointToCallProcessingType(String name, StepAdapter[] steps, double sigThreshold, boolean snp) {
		super(name, withProbeSteps(name, steps), sigThreshold, snp);
	}

	/**
	 * Appends combine within, correction and recenter. For example, 3 own steps give 6 here, then
	 * 8 once analysis and QC follow.
	 */
	private static StepAdapter[] withProbeSteps(String name, StepAdapter[] steps) {
		StepAdapter[] result = new StepAdapter[steps.length + 3];
		System.arraycopy(steps, 0, result, 0, steps.length);
		result[steps.length] = StepAdapters.combineReplicatesStepAdapter(StepAdapters.COMBINE_WITHIN);
		// The type's name selects its correction files.
		result[steps.length + 1] = StepAdapters.correctionStepAdapter(name);
		result[steps.length + 2] = StepAdapters.recenter();
		return result;
	}
}

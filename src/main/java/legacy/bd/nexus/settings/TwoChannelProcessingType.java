package legacy.bd.nexus.settings;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.nexcommon.operations.BackgroundCorrection;
import legacy.bd.nexcommon.operations.Normalization;
import legacy.bd.nexcommon.operations.RemoveFlaggedSpots;
import legacy.bd.nexcommon.process.NoBackgroundCorrection;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.operations.CghNormalization;

/**
 * Two-channel arrays: optional background correction, flag removal and normalization of the two
 * channels come before the standard probe steps. The loader of the subclass takes the operations.
 */
public abstract class TwoChannelProcessingType extends StandardPointToCallProcessingType {
	public static final double SGF_THRESHOLD = 0.000001;

	protected TwoChannelProcessingType(String name, boolean hasBackgroundCorrection, String flagsDefault) {
		// For example, with background correction there are 3 own steps, 6 after the probe steps,
		// and 8 in all.
		super(name, steps(name, hasBackgroundCorrection, flagsDefault), SGF_THRESHOLD);
	}

	private static StepAdapter[] steps(String name, boolean hasBackgroundCorrection, String flagsDefault) {
		// Order: background correction, then flag removal, then normalization.
		List<StepAdapter> adapters = new ArrayList<StepAdapter>();
		if (hasBackgroundCorrection)
			adapters.add(StepAdapters.backgroundCorrectionStepAdapter(true));
		// ImaGene flags are read by the ImaGene variant of flag removal.
		if (name.indexOf("ImaGene") >= 0)
			adapters.add(StepAdapters.removeIGFlaggedSpotsStepAdapter(flagsDefault));
		else
			adapters.add(StepAdapters.removeFlaggedSpotsStepAdapter(flagsDefault));
		// Always present, so normalization() finds it.
		adapters.add(StepAdapters.normalizationStepAdapter());
		return adapters.toArray(new StepAdapter[0]);
	}

	/**
	 * Without a background correction step the signal is taken as it is.
	 */
	protected BackgroundCorrection bgCorrection() {
		// The step exists only when hasBackgroundCorrection was true.
		Object op = getStepAdapterOperation(StepAdapters.BG_CORR);
		return op == null ? new NoBackgroundCorrection() : (BackgroundCorrection) op;
	}

	protected RemoveFlaggedSpots flagger() {
		// steps always adds a flag removal step, so there is no null fallback.
		return (RemoveFlaggedSpots) getStepAdapterOperation(StepAdapters.REMOVE_FLAGGED_SPOTS);
	}

	protected Normalization<ChromosomeRegion[]> normalization() {
		StepAdapter<Normalization> step = getStepAdapter(StepAdapters.NORMALIZATION);
		// Every normalization operation of the step must yield a CghNormalization for this cast.
		CghNormalization norm = (CghNormalization) step.getOperation();
		// Set on each call, so the latest common setting applies.
		norm.setExcludeSexChrom(step.getCommonParamValues().getBooleanValue(StepAdapters.EXCLUDE_SEX_CHROM));
		return norm;
	}
}

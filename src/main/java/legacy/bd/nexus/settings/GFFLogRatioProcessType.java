package legacy.bd.nexus.settings;

import java.util.Arrays;

import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexmeth.MethStepAdapters;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.io.probeloader.GFFSingleChannelLoader;
import legacy.bd.nexus.io.probeloader.ProbeLoader;

/**
 * Log ratios read from GFF files, one file per sample, called by the methylation callers.
 */
public class GFFLogRatioProcessType extends StandardPointToCallProcessingType {
	public static final String NAME = "GFF Log Ratio";
	/**
	 * 1e-6, the same value the two-channel types use.
	 */
	public static final double SGF_THRESHOLD = 0.000001;

	public GFFLogRatioProcessType() {
		// There are no own steps, so the steps are combine within, correction, recenter, analysis
		// and QC; the analysis step is then replaced in place.
		super(NAME, new StepAdapter[]{}, SGF_THRESHOLD);
		// The methylation program's callers take the place of the copy number analysis step.
		setStep(Arrays.asList(getStepNames()).indexOf(StepAdapters.ANALYSIS),
			MethStepAdapters.analysisStepAdapter(SGF_THRESHOLD));
	}

	@Override
	protected ProbeLoader getLoader(Organism organism) {
		return multi(new GFFSingleChannelLoader(), FILE);
	}
}

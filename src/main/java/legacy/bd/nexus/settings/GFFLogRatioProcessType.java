package legacy.bd.nexus.settings;

import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.io.probeloader.GFFSingleChannelLoader;
import legacy.bd.nexus.io.probeloader.ProbeLoader;

/**
 * Log ratios read from GFF files, one file per sample.
 */
public class GFFLogRatioProcessType extends StandardPointToCallProcessingType {
	public static final String NAME = "GFF Log Ratio";
	public static final double SGF_THRESHOLD = 0.000001;

	public GFFLogRatioProcessType() {
		super(NAME, new StepAdapter[]{}, SGF_THRESHOLD);
	}

	@Override
	protected ProbeLoader getLoader(Organism organism) {
		return multi(new GFFSingleChannelLoader(), FILE);
	}
}

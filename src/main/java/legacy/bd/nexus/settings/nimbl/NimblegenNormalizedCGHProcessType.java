/*
 * Defines the Nimblegen normalized CGH processing type with no extra steps, a significance
 * threshold of 1e-6 and default calling thresholds. Its loader is a
 * NimbleGenNormalizedSingleChannelLoader wrapped by the inherited multi helper with FILE.
 */
package legacy.bd.nexus.settings.nimbl;

import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.io.probeloader.NimbleGenNormalizedSingleChannelLoader;
import legacy.bd.nexus.io.probeloader.ProbeLoader;
import legacy.bd.nexus.settings.StandardPointToCallProcessingType;

public class NimblegenNormalizedCGHProcessType extends StandardPointToCallProcessingType {

    public static final String NAME = "Nimblegen Normalized";
    public static final double SGF_THRESHOLD = 0.000001;

    public NimblegenNormalizedCGHProcessType() {
        super(NAME, new StepAdapter[]{}, SGF_THRESHOLD);
        // Same four defaults as the SNP normalized type.
        setThresholdDefaults(1.0D, .17D, -0.2D, -1.1D);
    }

    @Override
    protected ProbeLoader getLoader(Organism org) {
        return multi(new NimbleGenNormalizedSingleChannelLoader(), FILE);
    }

}

/*
 * Sets up the Affymetrix CEL processing type as a chain of correction, recentering and
 * between-array replicate combining, followed by an analysis step that expects Affymetrix
 * normalization. The constructor also applies Affymetrix threshold defaults and a 0.85 homozygous
 * frequency threshold on the Analysis step. Probes are loaded by a CEL single-channel loader
 * combined with the FILE constant.
 */
package legacy.bd.nexus.settings.affy;

import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.io.probeloader.AffyCelSingleChannelLoader;
import legacy.bd.nexus.io.probeloader.ProbeLoader;
import legacy.bd.nexus.io.probeloader.ProbeLoaderConstants;
import legacy.bd.nexus.process.PointToCallProcess;
import legacy.bd.nexus.process.SimpleSegmentCaller;
import legacy.bd.nexus.settings.AbstractPointToCallProcessingType;
import legacy.bd.nexus.settings.PointToCallOperationType;
import legacy.bd.nexus.settings.StepAdapters;

/**
 *         Processing Type for Affymetrix CEL files.
 */
public class AffyCelProcessType extends AbstractPointToCallProcessingType {
    public static String RECENTER = "Recenter Probes";
    public static String NAME = "Affymetrix CEL";
    public static final double SGF_THRESHOLD = 0.0000005;

    public AffyCelProcessType() {
        // The steps run in the order correction, recenter, then combining replicates; NAME also
        // parametrizes the correction step.
        super(NAME,
                new StepAdapter[]{
                        StepAdapters.correctionStepAdapter(NAME),
                        StepAdapters.recenter(),
                        StepAdapters.combineReplicatesStepAdapter(
                                "Combine Replicates Between Arrays"
                        )
                },
                SGF_THRESHOLD,
                true);
        setThresholdDefaults(0.7, .1, -.15, -1.1);
        AffyDefaultValueUtil.setHomozygousFreqThresh(getStepAdapter("Analysis"));
    }

    /**
     * Same adjustment as in the other Affymetrix types: the parent's selected operation type is
     * cast and told to expect the Affymetrix normalization selector.
     */
    protected StepAdapter<PointToCallProcess> analysisAdapter() {
        StepAdapter<PointToCallProcess> step = super.analysisAdapter();
        ((PointToCallOperationType) step.getSelectedOperationType()).
                setExpectedNormalization(SimpleSegmentCaller.affyNormalizationSelector);
        return step;
    }

    protected ProbeLoader getLoader(Organism organism) {
        return multi(
                new AffyCelSingleChannelLoader(),
                ProbeLoaderConstants.FILE
        );
    }

}

/*
 * Builds the settings for a SNP segmentation step and turns them into a runnable process. The
 * constructor registers defaults for significance, probe spacing, probe count and the SNP caller
 * thresholds. getOperation then reads the current values back by name through createParams, which
 * nests a SimpleSegmentCaller inside a CNSnpCaller inside CNLOHParameters. Reads use the same keys
 * as the registrations, so a renamed key must change in both places.
 */
package legacy.bd.nexus.settings.ig;

import legacy.bd.nexus.process.CNLOHParameters;
import legacy.bd.nexus.process.CNSnpCaller;
import legacy.bd.nexus.process.PointToCallProcess;
import legacy.bd.nexus.process.SimpleSegmentCaller;
import legacy.bd.nexus.process.SnpFasstPointToCallProcess;
import legacy.bd.nexus.settings.CnLrCallThresholds;
import legacy.bd.nexus.settings.SNPPointToCallOperationType;
import legacy.bd.nexus.settings.SimpleSegmentCallerParams;

public class SnpFasstSegmentationOperationType extends SNPPointToCallOperationType {
    private final static String MAX_SPACING = "Max Contiguous Probe Spacing (Kbp)";
    private final static String MIN_PROBE_CNT = "Min number of probes per segment";

    /**
     * The sigThresh argument becomes the default Significance Threshold. In the last five calls
     * the first string is the key that createParams reads back, and all five go to the SNP Caller
     * Params group.
     */
    public SnpFasstSegmentationOperationType(String name, double sigThresh) {
        super(name);
        addParamValue("Significance Threshold", sigThresh);
        addParamValue(MAX_SPACING, 1000D);
        addParamValue(MIN_PROBE_CNT, 3);
        SimpleSegmentCallerParams.addParamsToSNPOperation(this);
        addParamValue("Homozygous Frequency Threshold", "Homozygous Frequency Threshold", 0.85, "SNP Caller Params");
        addParamValue("Homozygous Value Threshold", "Homozygous Value Threshold", 0.8, "SNP Caller Params");
        addParamValue("Heterozygous Imbalance Threshold", "Heterozygous Imbalance Threshold", 0.4, "SNP Caller Params");
        addParamValue("Minimum LOH Length (KB)", "Minimum LOH Length (KB)", 500, "SNP Caller Params");
        addParamValue("Minimum SNP Probe Density (Probes/MB)", "Minimum SNP Probe Density (Probes/MB)", 0.0, "SNP Caller Params");
    }

    @Override
    public PointToCallProcess getOperation() {
        return new SnpFasstPointToCallProcess(createParams());
    }

    /**
     * Each getOperation call runs this again, so the result reflects whatever values the user has
     * set since construction.
     */
    private CNLOHParameters createParams(){
        double sigThresh = getDoubleValue("Significance Threshold");
        double maxSpacing = getDoubleValue(MAX_SPACING);
        double homozValueThresh = getDoubleValue("Homozygous Value Threshold");
        double homozFreqThresh = getDoubleValue("Homozygous Frequency Threshold");
        // The cast assumes the stored value is an Integer, as the default 3 is; a Double or other
        // type here would throw ClassCastException.
        int minProbes = (Integer) valueOf(MIN_PROBE_CNT);

        // These threshold keys are not registered by the constructor's own addParamValue calls.
        // All twelve arguments are passed by position, so their order must match the
        // SimpleSegmentCaller constructor.
        SimpleSegmentCaller simpleSegmentCaller = new SimpleSegmentCaller(
                getDoubleValue(CnLrCallThresholds.HIGH_GAIN.name),
                getDoubleValue(CnLrCallThresholds.GAIN.name),
                getDoubleValue(CnLrCallThresholds.LOSS.name),
                getDoubleValue(CnLrCallThresholds.BIG_LOSS.name),
                getDoubleValue(CnLrCallThresholds.MALE_SEX_CHR_BIG_LOSS.name),
                getDoubleValue(CnLrCallThresholds.MALE_SEX_CHR_ZERO_TWO_THRESH.name),
                getDoubleValue(CnLrCallThresholds.ONE_ONE_THRESH.name),
                getDoubleValue(CnLrCallThresholds.TWO_ONE_THRESH.name),
                getDoubleValue(CnLrCallThresholds.TWO_TWO_THRESH.name),
                getDoubleValue(CnLrCallThresholds.THREE_ONE_GAIN.name),
                getDoubleValue(CnLrCallThresholds.FOUR_ONE_GAIN.name),
                expectedNormalization
        );
        // The LOH length is entered in KB and multiplied by 1000 here, so the default 500 reaches
        // the caller as 500000.0.
        CNSnpCaller caller = new CNSnpCaller(simpleSegmentCaller,
                getDoubleValue("Heterozygous Imbalance Threshold"),
                1000 * getDoubleValue("Minimum LOH Length (KB)"),
                getDoubleValue("Minimum SNP Probe Density (Probes/MB)")
        );
        return new CNLOHParameters(maxSpacing, minProbes, false, sigThresh, caller, homozValueThresh, homozFreqThresh);
    }
}

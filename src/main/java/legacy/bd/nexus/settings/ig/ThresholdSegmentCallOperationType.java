/*
 * Holds the eleven copy-number threshold settings used for segment calling and turns them into a
 * SimpleSegmentCaller. The constructor registers each threshold under its CnLrCallThresholds key
 * with a display name, a default and a group string. getOperation reads the current values back by
 * the same keys. Nothing is cached, so each getOperation call reflects the latest edits.
 */
package legacy.bd.nexus.settings.ig;

import legacy.bd.nexcommon.settings.AbstractOperationType;
import legacy.bd.nexus.process.SegmentCallAlgorithm;
import legacy.bd.nexus.process.SimpleSegmentCaller;
import legacy.bd.nexus.settings.CnLrCallThresholds;

public class ThresholdSegmentCallOperationType extends AbstractOperationType<SegmentCallAlgorithm> {

    /**
     * Autosome thresholds default to 0.6 high gain, 0.2 gain, -0.3 loss and -1 big loss. The seven
     * sex-chromosome thresholds are registered under a separate group string.
     */
    public ThresholdSegmentCallOperationType(String name) {
        super(name);
        addParamValue(CnLrCallThresholds.HIGH_GAIN.name, CnLrCallThresholds.HIGH_GAIN.displayName, 0.6, "Autosome Threshold Params");
        addParamValue(CnLrCallThresholds.GAIN.name, CnLrCallThresholds.GAIN.displayName, 0.2, "Autosome Threshold Params");
        addParamValue(CnLrCallThresholds.LOSS.name, CnLrCallThresholds.LOSS.displayName, -0.3, "Autosome Threshold Params");
        addParamValue(CnLrCallThresholds.BIG_LOSS.name, CnLrCallThresholds.BIG_LOSS.displayName, -1D, "Autosome Threshold Params");
        addParamValue(CnLrCallThresholds.MALE_SEX_CHR_BIG_LOSS.name, CnLrCallThresholds.MALE_SEX_CHR_BIG_LOSS.displayName, -1D, "Sex Chr Threshold Params");
        addParamValue(CnLrCallThresholds.MALE_SEX_CHR_ZERO_TWO_THRESH.name, CnLrCallThresholds.MALE_SEX_CHR_ZERO_TWO_THRESH.displayName, -1D, "Sex Chr Threshold Params");
        addParamValue(CnLrCallThresholds.ONE_ONE_THRESH.name, CnLrCallThresholds.ONE_ONE_THRESH.displayName, 0.3, "Sex Chr Threshold Params");
        addParamValue(CnLrCallThresholds.TWO_ONE_THRESH.name, CnLrCallThresholds.TWO_ONE_THRESH.displayName, 0.3, "Sex Chr Threshold Params");
        addParamValue(CnLrCallThresholds.TWO_TWO_THRESH.name, CnLrCallThresholds.TWO_TWO_THRESH.displayName, -0.3, "Sex Chr Threshold Params");
        addParamValue(CnLrCallThresholds.THREE_ONE_GAIN.name, CnLrCallThresholds.THREE_ONE_GAIN.displayName, 1D, "Sex Chr Threshold Params");
        addParamValue(CnLrCallThresholds.FOUR_ONE_GAIN.name, CnLrCallThresholds.FOUR_ONE_GAIN.displayName, 1.5, "Sex Chr Threshold Params");
    }

    @Override
    public SegmentCallAlgorithm getOperation() {
        // All eleven arguments are doubles passed by position, so reordering these reads would
        // still compile but would silently swap thresholds. The order matches the caller built in
        // SnpFasstSegmentationOperationType, which adds expectedNormalization as a twelfth
        // argument.
        return new SimpleSegmentCaller(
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
                getDoubleValue(CnLrCallThresholds.FOUR_ONE_GAIN.name)
        );
    }
}

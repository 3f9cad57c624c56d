/*
 * Builds the analysis step from three choices of methylation caller. Each is an operation type
 * whose named parameters start at defaults and are read back when getOperation builds the caller.
 * The parameter names are the keys for both addParamValue and the getters, so a renamed key must
 * change in both places.
 */
package legacy.bd.nexmeth;

import legacy.bd.nexcommon.settings.AbstractOperationType;
import legacy.bd.nexcommon.settings.OperationType;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexmeth.process.MethSegmentThenCallAlgoritm;
import legacy.bd.nexmeth.process.RunningKSCallingAlgorithm;
import legacy.bd.nexmeth.process.RunningMedianCallingAlgorithm;
import legacy.bd.nexus.process.PointToCallProcess;
import legacy.bd.nexus.process.RankSegmentationCallAlgorithm;
import legacy.bd.nexus.settings.StepAdapters;

/**
 * The methylation analysis step: the methylation callers, each with its constructor arguments as
 * parameters.
 */
public class MethStepAdapters {
    /**
     * Shared key for the call threshold, the same string the segment-then-call class uses.
     */
    private static final String CALL_THR = MethSegmentThenCallAlgoritm.CALL_THR;
    private static final String WINDOW = "Window Size (bp)";

    public static StepAdapter<PointToCallProcess> analysisStepAdapter(double sigThreshold) {
        // Only the rank segmentation type takes sigThreshold; the other two keep their own fixed
        // defaults.
        return new StepAdapter<PointToCallProcess>(StepAdapters.ANALYSIS, new OperationType[]{
            new RunningKSType(), new RunningMedianType(), new RankSegmentThenCallType(sigThreshold)});
    }

    /** Calls windows whose values lie above the genome's; the call threshold is a p-value. */
    private static class RunningKSType extends AbstractOperationType<PointToCallProcess> {
        private static final String MERGE = "Merge Within Distance (bp)";

        RunningKSType() {
            super("Running KS");
            addParamValue(WINDOW, 500);
            addParamValue(MERGE, 500);
            // Default p-value cutoff of 0.001; window and merge distance both start at 500 bp.
            addParamValue(CALL_THR, 0.001);
        }

        public PointToCallProcess getOperation() {
            return new RunningKSCallingAlgorithm(getDoubleValue(WINDOW), getDoubleValue(MERGE),
                getDoubleValue(CALL_THR));
        }
    }

    /** Calls where the running median of the log ratios is at or above the call threshold. */
    private static class RunningMedianType extends AbstractOperationType<PointToCallProcess> {
        private static final String MIN_PROBES = "Min number of probes per window";

        RunningMedianType() {
            super("Running Median");
            addParamValue(WINDOW, 500);
            addParamValue(MIN_PROBES, 3);
            // By default a window needs at least three probes, and the threshold starts at 1.0.
            addParamValue(CALL_THR, 1.0);
        }

        public PointToCallProcess getOperation() {
            return new RunningMedianCallingAlgorithm(getDoubleValue(WINDOW), getIntValue(MIN_PROBES),
                getDoubleValue(CALL_THR));
        }
    }

    /** Rank segmentation; segments at or above the call threshold are called. */
    private static class RankSegmentThenCallType extends AbstractOperationType<PointToCallProcess> {
        RankSegmentThenCallType(double sigThreshold) {
            super("Rank Segmentation");
            addParamValue(RankSegmentationCallAlgorithm.SGF_THR, sigThreshold);
            // Scaled by 1000 in getOperation, so the default of 1 passes 1000 to the segmenter.
            addParamValue(RankSegmentationCallAlgorithm.MAX_SPACING, 1);
            addParamValue(RankSegmentationCallAlgorithm.MIN_PROBE_CNT, 3);
            addParamValue(CALL_THR, 1.0);
        }

        public PointToCallProcess getOperation() {
            // The segmenter is built first and handed to the wrapper along with the call
            // threshold; the two trailing false flags go to the segmenter unchanged.
            return new MethSegmentThenCallAlgoritm(new RankSegmentationCallAlgorithm(
                getDoubleValue(RankSegmentationCallAlgorithm.SGF_THR),
                1000 * getDoubleValue(RankSegmentationCallAlgorithm.MAX_SPACING),
                getIntValue(RankSegmentationCallAlgorithm.MIN_PROBE_CNT), false, false),
                getDoubleValue(CALL_THR));
        }
    }
}

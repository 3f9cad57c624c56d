/*
 * Configures the Affymetrix CNCHP log ratio processing type. It sets up a restricted ratio-column
 * parameter with two choices, Affymetrix threshold defaults, a 0.85 homozygous frequency threshold
 * on the Analysis step, and the Affymetrix normalization selector on the analysis operation.
 * getLoader turns the chosen column into a CNCHP single-channel loader. The type exposes no
 * generic parameters of its own.
 */
package legacy.bd.nexus.settings.affy;

import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.io.probeloader.AffyCNCHPLogRatioSingleChannelLoader;
import legacy.bd.nexus.io.probeloader.ProbeLoader;
import legacy.bd.nexus.process.PointToCallProcess;
import legacy.bd.nexus.process.SimpleSegmentCaller;
import legacy.bd.nexus.settings.PointToCallOperationType;
import legacy.bd.nexus.settings.StandardPointToCallProcessingType;

/**
 * Processing Type for using the Affymetrix CNCHP data format for
 * LogRatio values.
 */
public class AffyCNCHPLogRatioProcessType extends StandardPointToCallProcessingType {

    public static final String NAME = "Affymetrix CNCHP Log Ratio";
    public static final String RATIO_COLUMN = "Ratio Column";

    private static final String LOG2RATIO = "Log2Ratio";
    private static final String HMM_MEDIAN_LOG2RATIO = "HmmMedianLog2Ratio";
    public static final double SGF_THRESHOLD = 0.0000005;

    public AffyCNCHPLogRatioProcessType() {
        super(NAME, new StepAdapter[]{}, SGF_THRESHOLD, true);
        typeParamValues.addRestrictedParam(RATIO_COLUMN, new String[]{
                LOG2RATIO,
                HMM_MEDIAN_LOG2RATIO
        }, LOG2RATIO);

        // Four defaults in descending order, the same values the CEL type uses.
        setThresholdDefaults(0.7, .1, -.15, -1.1);
        AffyDefaultValueUtil.setHomozygousFreqThresh(getStepAdapter("Analysis"));
    }

    /**
     * Reports no parameter names, and the two methods below reject every name with
     * IllegalArgumentException.
     */
    public String[] getParameterNames() {
        return new String[]{};
    }

    public Class getParameterType(String pn) {
        throw new IllegalArgumentException();
    }

    public void setParameterValue(String pn, Object o) {
        throw new IllegalArgumentException();
    }

    protected StepAdapter<PointToCallProcess> analysisAdapter() {
        // Takes the parent's adapter and changes its selected operation type in place; that type
        // has to be a PointToCallOperationType, or the cast throws ClassCastException.
        StepAdapter<PointToCallProcess> step = super.analysisAdapter();
        ((PointToCallOperationType) step.getSelectedOperationType()).
                setExpectedNormalization(SimpleSegmentCaller.affyNormalizationSelector);
        return step;
    }

    protected ProbeLoader getLoader(Organism organism) {
        String ratioCol = getParamValue(RATIO_COLUMN).toString();
        return multi(
                new AffyCNCHPLogRatioSingleChannelLoader(ratioCol),
                FILE
        );
    }
}

/*
 * Defines a point-to-call processing type for Affymetrix CNAT log2 ratio data that lets the user
 * pick one of six ratio columns. The constructor registers that choice as a restricted parameter
 * that defaults to Log2Ratio. getLoader later reads the chosen value and hands it to a
 * single-channel CNAT loader, combined with the FILE constant through multi.
 */
package legacy.bd.nexus.settings.affy;

import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.io.probeloader.AffyCNATLogRatioSingleChannelLoader;
import legacy.bd.nexus.io.probeloader.ProbeLoader;
import legacy.bd.nexus.io.probeloader.ProbeLoaderConstants;
import legacy.bd.nexus.settings.StandardPointToCallProcessingType;

/**
 * Processing Type for using the Affymetrix CNAT data format for
 * Log2Ratio values.
 */
public class AffyCNATLogRatioProcessType extends StandardPointToCallProcessingType {

    /**
     * Parameter key shared by the constructor, which registers it with its six allowed values, and
     * getLoader, which reads the selection back.
     */
    public static final String RATIO_COLUMN = "Ratio Column";

    private static final String LOG2RATIO = "Log2Ratio";
    private static final String HMM_MEDIAN_LOG2RATIO = "HmmMedianLog2Ratio";
    private static final String LOG2RATIOMIN = "Log2RatioMin";
    private static final String HMM_MEDIAN_LOG2RATIO_MIN = "HmmMedianLog2RatioMin";
    private static final String LOG2RATIO_MAX = "Log2RatioMax";
    private static final String HMM_MEDIAN_LOG2RATIO_MAX = "HmmMedianLog2RatioMax";

    public AffyCNATLogRatioProcessType() {
        super("Affymetrix CNAT Log Ratio", new StepAdapter[]{}, 0.00001);
        typeParamValues.addRestrictedParam(RATIO_COLUMN, new String[]{
                LOG2RATIO,
                HMM_MEDIAN_LOG2RATIO,
                LOG2RATIOMIN,
                HMM_MEDIAN_LOG2RATIO_MIN,
                LOG2RATIO_MAX,
                HMM_MEDIAN_LOG2RATIO_MAX,
        }, LOG2RATIO);
    }

    protected ProbeLoader getLoader(Organism organism) {
        // The selected column, or Log2Ratio if the user never changed it, becomes the column name
        // the loader reads.
        String ratioCol = getParamValue(RATIO_COLUMN).toString();
        return multi(
                new AffyCNATLogRatioSingleChannelLoader(ratioCol),
                ProbeLoaderConstants.FILE
        );
    }
}

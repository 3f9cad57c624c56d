/*
 * Single-channel counterpart of the ImaGene two-channel type: it registers the same signal and
 * background column parameters and, on each getProcess call, builds a new
 * ImaGeneExpSingleChannelProcess from the inherited adapters' operations and those column names.
 * channelCount reports one channel.
 */
package legacy.bd.nexpr.settings.ig;

import legacy.bd.nexpr.process.ExpProcess;
import legacy.bd.nexpr.process.ImaGeneExpSingleChannelProcess;
import legacy.bd.nexpr.settings.SingleChannelProcessingType;

public class ImaGeneExpSingleChannelProcessingType extends
        SingleChannelProcessingType {

    public ImaGeneExpSingleChannelProcessingType() {
        super("ImaGene Single Channel", true, "1,2,3");
        // Keys here are string literals rather than constants, so getProcess must use the
        // identical spelling to read these values back.
        addParamValue("Signal Column", "Signal Mean");
        addParamValue("Background Column", "Background Median");
    }

    @Override
    public ExpProcess getProcess() {
        ImaGeneExpSingleChannelProcess p = new ImaGeneExpSingleChannelProcess();
        p.setBackgroundCorrection(bgCorrAdapter().getOperation());
        p.setRemoveFlaggedSpots(removeFlaggedSpotsAdapter().getOperation());
        p.setSignalColumn(getParamValue("Signal Column").toString());
        p.setBackgroundColumn(getParamValue("Background Column").toString());
        // Normalization comes from the single-channel adapter, which yields the
        // ExpSingleChannelNormalization the process takes.
        p.setNormalization(normAdapter().getOperation());
        p.setCombineReplicates(combineReplicatesAdapter().getOperation());

        return p;
    }

    public int channelCount() {
        return 1;
    }

    public String getManufacturer() {
        return "Exiqon";
    }

}

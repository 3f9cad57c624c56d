/*
 * Defines the Agilent FE single-channel data type with fixed settings passed to
 * SingleChannelProcessingType. Each getProcess call creates an AgilentFESingleChannelProcess
 * configured from the inherited flag-removal, normalization and replicate-combining adapters.
 */
package legacy.bd.nexpr.settings.fe;

import legacy.bd.nexpr.process.AgilentFESingleChannelProcess;
import legacy.bd.nexpr.process.ExpProcess;
import legacy.bd.nexpr.settings.SingleChannelProcessingType;

public class AgilentFESingleChannelProcessingType extends SingleChannelProcessingType {

    public AgilentFESingleChannelProcessingType() {
        // The third argument lists two column names as one comma-separated string.
        super("Agilent FE Single Channel", true, "IsSaturated,IsFeatNonUnifOL");
    }
    
    @Override
    public ExpProcess getProcess() {
        AgilentFESingleChannelProcess p = new AgilentFESingleChannelProcess();
        p.setRemoveFlaggedSpots(removeFlaggedSpotsAdapter().getOperation());
        p.setNormalization(normAdapter().getOperation());
        p.setCombineReplicates(combineReplicatesAdapter().getOperation());

        return p;
    }

    @Override
    public int channelCount() {
        return 1;
    }

    @Override
    public String getManufacturer() {
        return "Agilent";
    }

}

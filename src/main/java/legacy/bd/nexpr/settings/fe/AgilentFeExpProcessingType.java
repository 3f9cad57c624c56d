/*
 * Defines the Agilent FE two-channel data type. getProcess builds a new AgilentFeExpProcess from
 * the inherited flag-removal, normalization and replicate-combining adapters.
 */
package legacy.bd.nexpr.settings.fe;

import legacy.bd.nexpr.process.AgilentFeExpProcess;
import legacy.bd.nexpr.process.ExpProcess;
import legacy.bd.nexpr.settings.TwoChannelProcessingType;

public class AgilentFeExpProcessingType extends TwoChannelProcessingType {

    public AgilentFeExpProcessingType() {
        // Uses the same flag column list as the single-channel Agilent type, but passes false as
        // the second argument where that type passes true.
        super("Agilent FE", false, "IsSaturated,IsFeatNonUnifOL");
    }
    
    
    @Override
    public ExpProcess getProcess() {
        AgilentFeExpProcess p = new AgilentFeExpProcess();
        p.setRemoveFlaggedSpots(removeFlaggedSpotsAdapter().getOperation());
        p.setNormalization(normAdapter().getOperation());
        p.setCombineReplicates(combineReplicatesAdapter().getOperation());

        return p;
    }

    @Override
    public int channelCount() {
        return 2;
    }

    @Override
    public String getManufacturer() {
        return "Agilent";
    }

}

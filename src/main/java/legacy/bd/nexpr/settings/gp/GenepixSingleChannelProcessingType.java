/*
 * Defines the GenePix single-channel data type. It mirrors the two-channel GenePix type with the
 * same constructor flag and value list, but builds a GenepixSingleChannelProcess and reports a
 * channel count of one.
 */
package legacy.bd.nexpr.settings.gp;

import legacy.bd.nexpr.process.ExpProcess;
import legacy.bd.nexpr.process.GenepixSingleChannelProcess;
import legacy.bd.nexpr.settings.SingleChannelProcessingType;

public class GenepixSingleChannelProcessingType extends SingleChannelProcessingType {
    
    public GenepixSingleChannelProcessingType() {
        super("Genepix Single Channel", true, "-50,-75,-100");
    }
    
    @Override
    public ExpProcess getProcess() {
        // The process receives the type name as a separate literal, written out a second time
        // here.
        GenepixSingleChannelProcess p = new GenepixSingleChannelProcess("Genepix Single Channel");
        p.setBackgroundCorrection(bgCorrAdapter().getOperation());
        p.setRemoveFlaggedSpots(removeFlaggedSpotsAdapter().getOperation());
        p.setNormalization(normAdapter().getOperation());
        p.setCombineReplicates(combineReplicatesAdapter().getOperation());
        return p;
    }
    
    @Override
    public int channelCount() {
        return 1;
    }
    
}

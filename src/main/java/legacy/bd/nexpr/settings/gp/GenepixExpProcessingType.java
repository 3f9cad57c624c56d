/*
 * Defines the GenePix two-channel data type. Each getProcess call builds a GenepixExpProcess and,
 * unlike the Agilent types, sets a background-correction operation before the flag, normalization
 * and replicate steps.
 */
package legacy.bd.nexpr.settings.gp;

import legacy.bd.nexpr.process.ExpProcess;
import legacy.bd.nexpr.process.GenepixExpProcess;
import legacy.bd.nexpr.settings.TwoChannelProcessingType;

public class GenepixExpProcessingType extends TwoChannelProcessingType {
	
	public GenepixExpProcessingType() {
		super("GenePix", true, "-50,-75,-100");
	}
    
	@Override
	public ExpProcess getProcess() {
		GenepixExpProcess p = new GenepixExpProcess("GenePix");
		p.setBackgroundCorrection(bgCorrAdapter().getOperation());
		p.setRemoveFlaggedSpots(removeFlaggedSpotsAdapter().getOperation());
		p.setNormalization(normAdapter().getOperation());
		p.setCombineReplicates(combineReplicatesAdapter().getOperation());
		return p;
	}

	@Override
	public int channelCount() {
		return 2;
	}
    
}

/*
 * Sets up the "Agilent FE" point-to-call type. Spots flagged IsSaturated or IsFeatNonUnifOL are
 * removed, the user picks which processed-signal ratio to load, and the type sets its own
 * call-threshold defaults. getLoader looks up the flag step and the ratio on each call, so changes
 * to either apply at the next load.
 */
package legacy.bd.nexus.settings.fe;

import legacy.bd.nexcommon.operations.RemoveFlaggedSpots;
import legacy.bd.nexcommon.settings.OperationType;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.io.probeloader.AgilentFESingleChannelLoader;
import legacy.bd.nexus.io.probeloader.ProbeLoader;
import legacy.bd.nexus.process.PointToCallProcess;
import legacy.bd.nexus.settings.CnLrCallThresholds;
import legacy.bd.nexus.settings.StandardPointToCallProcessingType;
import legacy.bd.nexus.settings.StepAdapters;

public class FEProcessingType extends StandardPointToCallProcessingType {
	public static final String NAME = "Agilent FE";

	public static final double SGF_THRESHOLD = .000005;
	
	public static final String RATIO = "Signal Ratio";
	public static final String R_TO_G = "rProcessedSignal/gProcessedSignal";
	public static final String G_TO_R = "gProcessedSignal/rProcessedSignal";
	
	public FEProcessingType(){// Remove nonuniformity outlier flagged spots
		super(NAME, new StepAdapter[]{StepAdapters.removeFlaggedSpotsStepAdapter("IsSaturated,IsFeatNonUnifOL")}, SGF_THRESHOLD, false);
		
        // The "Analysis" step must already exist after the superclass constructor. Its operation
        // types are then adjusted in place.
        StepAdapter<PointToCallProcess> analysisStep = (StepAdapter<PointToCallProcess>) getStepAdapter("Analysis");
        typeParamValues.addRestrictedParam(RATIO, new String[]{G_TO_R, R_TO_G}, G_TO_R);
        
        OperationType<PointToCallProcess>[] operations = analysisStep.getAllOperationTypes();
        for (OperationType<PointToCallProcess> op: operations) {
            // Only the operation named "FASST Segmentation" gets its big-loss threshold set to
            // -1.25. The loop stops at the first name match.
            if ("FASST Segmentation".equals(op.getName())) {
                op.setValue(CnLrCallThresholds.BIG_LOSS.name, -1.25);
                break;
            }
        }

		// These four values become the type's call-threshold defaults in place of the
		// superclass's.
		setThresholdDefaults(1.14, 0.2, -0.23, -1.1);
	}
	
	@Override
	protected ProbeLoader getLoader(Organism organism) {
		RemoveFlaggedSpots rfs = (RemoveFlaggedSpots)(getStepAdapter("Remove Flagged Spots").getOperation());
		// Only the exact string "rProcessedSignal/gProcessedSignal" sets redToGreen. The default
		// "gProcessedSignal/rProcessedSignal" leaves it false.
		boolean redToGreen = typeParamValues.getStringValue("Signal Ratio").equals("rProcessedSignal/gProcessedSignal");
		return multi(new AgilentFESingleChannelLoader(rfs, redToGreen), FILE);
	}

}

/*
 * Sets up the "Agilent SNP FE" point-to-call type. It loads files like the plain FE type, with the
 * same flags and the same choice of signal ratio. It passes true as the fourth superclass
 * argument, the one custom types set only when a B Allele Freq column is named. The constructor
 * seeds homozygous, heterozygous and minimum LOH length defaults on each analysis operation that
 * declares them, then sets its own call thresholds.
 */
package legacy.bd.nexus.settings.fe;

import legacy.bd.nexcommon.operations.RemoveFlaggedSpots;
import legacy.bd.nexcommon.settings.OperationType;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.io.probeloader.AgilentFESingleChannelLoader;
import legacy.bd.nexus.io.probeloader.ProbeLoader;
import legacy.bd.nexus.settings.StandardPointToCallProcessingType;
import legacy.bd.nexus.settings.StepAdapters;

public class FESNPProcessingType extends StandardPointToCallProcessingType {
	
	public static final String NAME = "Agilent SNP FE";

	public static final String REF_DIR = "AgilentSNPReferenceFiles";

	public static final String REF = "ReferenceGenotype";

	public static final double SGF_THRESHOLD = .000005;
	
	public FESNPProcessingType(){// Remove nonuniformity outlier flagged spots
		super(NAME, new StepAdapter[]{StepAdapters.removeFlaggedSpotsStepAdapter("IsSaturated,IsFeatNonUnifOL")}, SGF_THRESHOLD, true);
        // The "Analysis" step must already exist after the superclass constructor. Raw types are
        // used, so no casts are needed below.
        StepAdapter analysisStep = getStepAdapter("Analysis");
        typeParamValues.addRestrictedParam("Signal Ratio", new String[]{"gProcessedSignal/rProcessedSignal", "rProcessedSignal/gProcessedSignal"}, "gProcessedSignal/rProcessedSignal");
        
        OperationType[] operationTypes = analysisStep.getAllOperationTypes();
        // Each operation type is checked on its own. A value is set only where valueOf returns
        // non-null, so operations without that parameter are left unchanged.
        for (OperationType opType : operationTypes) {
            if (opType.valueOf("Homozygous Frequency Threshold") != null) opType.setValue("Homozygous Frequency Threshold", .85); 
            if (opType.valueOf("Homozygous Value Threshold") != null) opType.setValue("Homozygous Value Threshold", .75);
            if (opType.valueOf("Heterozygous Imbalance Threshold") != null) opType.setValue("Heterozygous Imbalance Threshold", .3);
            // By its name the length is in kilobases, so 1000 means 1000 KB.
            if (opType.valueOf("Minimum LOH Length (KB)") != null) opType.setValue("Minimum LOH Length (KB)", 1000);
        }
        
		// These four values replace the superclass's call-threshold defaults. They differ from the
		// plain FE type's values.
		setThresholdDefaults(0.7, 0.18, -0.18, -1.1);
	}
	
	@Override
	protected ProbeLoader getLoader(Organism organism) {
		RemoveFlaggedSpots rfs = (RemoveFlaggedSpots)(getStepAdapter("Remove Flagged Spots").getOperation());
		// redToGreen is true only for the exact "rProcessedSignal/gProcessedSignal" choice. The
		// default leaves it false.
		boolean redToGreen = typeParamValues.getStringValue("Signal Ratio").equals("rProcessedSignal/gProcessedSignal");
		return multi(new AgilentFESingleChannelLoader(rfs, redToGreen), FILE);
	}

}

/*
 * Builds StepAdapter instances for shared steps, each wrapping a fixed list of OperationType
 * choices under a step name. Background correction offers no correction and local correction, plus
 * subgrid when asked. Both flagged-spot steps offer a single choice that holds a comma-separated
 * flags parameter.
 */
package legacy.bd.nexcommon.settings;

import java.util.ArrayList;

import legacy.bd.nexcommon.operations.BackgroundCorrection;
import legacy.bd.nexcommon.operations.IGRemoveFlaggedSpots;
import legacy.bd.nexcommon.operations.RemoveFlaggedSpots;

public class CommonStepAdapters {
    public static final String BG_CORR = "Background Correction";
	public static final String NORMALIZATION = "Normalization";
	public static final String REMOVE_FLAGGED_SPOTS = "Remove Flagged Spots";

	/**
	 * The choice labels are fixed here, and subgrid is added only when includeSubgrid is true.
	 */
	public static StepAdapter<BackgroundCorrection> backgroundCorrectionStepAdapter(boolean includeSubgrid) {
		String NO_BGR = "No Correction";
        String LOCAL_BG = "Local";
        String SUBGRID = "Subgrid";
        ArrayList<OperationType<BackgroundCorrection>> opTypes = new ArrayList<OperationType<BackgroundCorrection>>();
        
        opTypes.add(new NoBackgroundCorrectionType(NO_BGR));
        
        opTypes.add(new LocalBackgroundCorrectionType(LOCAL_BG));
        if (includeSubgrid)
        	opTypes.add(new SubgridBackgroundCorrectionType(SUBGRID));
        
        // A raw OperationType[0] array is used because Java cannot create a generic array, so the
        // conversion is unchecked.
        return new StepAdapter<BackgroundCorrection>(BG_CORR,
                opTypes.toArray(new OperationType[0]));
	}
	

	public static StepAdapter<RemoveFlaggedSpots> removeFlaggedSpotsStepAdapter(String defaultValue) {
        ArrayList<OperationType<RemoveFlaggedSpots>> opTypes = new ArrayList<OperationType<RemoveFlaggedSpots>>();
        opTypes.add(new RemoveFlaggedSpotsType(REMOVE_FLAGGED_SPOTS, defaultValue));
        
        StepAdapter<RemoveFlaggedSpots> result = new StepAdapter<RemoveFlaggedSpots>(REMOVE_FLAGGED_SPOTS,
                opTypes.toArray(new OperationType[0]));
        
        return result;
    }
	
	/**
	 * Uses the same step name as the plain flagged-spot adapter, but yields IGRemoveFlaggedSpots
	 * operations.
	 */
	public static StepAdapter<IGRemoveFlaggedSpots> removeIGFlaggedSpotsStepAdapter(String defaultValue) {
        ArrayList<OperationType<IGRemoveFlaggedSpots>> opTypes = new ArrayList<OperationType<IGRemoveFlaggedSpots>>();
        opTypes.add(new IGRemoveFlaggedSpotsType(REMOVE_FLAGGED_SPOTS, defaultValue));
        
        StepAdapter<IGRemoveFlaggedSpots> result = new StepAdapter<IGRemoveFlaggedSpots>(REMOVE_FLAGGED_SPOTS,
                opTypes.toArray(new OperationType[0]));
        
        return result;
    }
}

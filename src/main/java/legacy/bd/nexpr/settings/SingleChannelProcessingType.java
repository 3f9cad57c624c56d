/*
 * Base for one-channel processing types. It builds the step list in a fixed order: optional
 * background correction, flagged spot removal with the given default flags, single-channel
 * normalization, then replicate combining. Subclasses fetch steps back by name through the
 * protected accessors.
 */
package legacy.bd.nexpr.settings;

import java.util.ArrayList;

import legacy.bd.nexcommon.operations.BackgroundCorrection;
import legacy.bd.nexcommon.operations.RemoveFlaggedSpots;
import legacy.bd.nexcommon.settings.StepAdapter;

public abstract class SingleChannelProcessingType extends AbstractExpProcessingType {
	
	public SingleChannelProcessingType(String name, boolean performBckgrCorr, String defaultFlags){
		super(name);
		ArrayList<StepAdapter> adapters = new ArrayList<StepAdapter>();
		if(performBckgrCorr)
			adapters.add(ExpressionStepAdapters.backgroundCorrectionStepAdapter(true));
		adapters.add(ExpressionStepAdapters.removeFlaggedSpotsStepAdapter(defaultFlags));
		adapters.add(new ExpSingleChannelNormalizationStepAdapter());
		adapters.add(ExpressionStepAdapters.combineReplicatesStepAdapter());
		setStepAdapters(adapters.toArray(new StepAdapter[0]));
	}
	
	/**
	 * Looks up the step by name; when the constructor got performBckgrCorr false, no such step was
	 * added to the list.
	 */
	protected StepAdapter<BackgroundCorrection> bgCorrAdapter() {
		return getStepAdapter("Background Correction");
	}
	
	protected StepAdapter<RemoveFlaggedSpots> removeFlaggedSpotsAdapter(){
		return getStepAdapter("Remove Flagged Spots");
	}
	
	/**
	 * The cast relies on the Normalization step being the ExpSingleChannelNormalizationStepAdapter
	 * added in the constructor.
	 */
	protected ExpSingleChannelNormalizationStepAdapter normAdapter() {
		return (ExpSingleChannelNormalizationStepAdapter)getStepAdapter("Normalization");
	}

	
}

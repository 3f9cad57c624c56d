/*
 * Base for two-channel processing types. It builds the step list in order: optional background
 * correction, flagged spot removal, expression normalization, then replicate combining. Subclasses
 * reach the steps by name, and validateDescriptor checks the file field and both channel sample
 * fields.
 */
package legacy.bd.nexpr.settings;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.operations.BackgroundCorrection;
import legacy.bd.nexcommon.operations.RemoveFlaggedSpots;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexpr.operations.TwoChannelExpNormalization;

public abstract class TwoChannelProcessingType extends AbstractExpProcessingType {
	public TwoChannelProcessingType(String name, boolean hasBackgroundCorrection, String flagsDefault){
		super(name);
		List<StepAdapter> adapters = new ArrayList<StepAdapter>();
		if(hasBackgroundCorrection)
			adapters.add(ExpressionStepAdapters.backgroundCorrectionStepAdapter(true));
		// indexOf is case-sensitive, so only a name containing exactly ImaGene gets the ImaGene
		// flag removal adapter. A name containing imagene in lower case takes the generic one.
		if(name.indexOf("ImaGene") >= 0)
			adapters.add(ExpressionStepAdapters.removeIGFlaggedSpotsStepAdapter(flagsDefault));
		else
			adapters.add(ExpressionStepAdapters.removeFlaggedSpotsStepAdapter(flagsDefault));
		adapters.add(ExpressionStepAdapters.expNomalizationStepAdapter());
		adapters.add(ExpressionStepAdapters.combineReplicatesStepAdapter());
		setStepAdapters(adapters.toArray(new StepAdapter[0]));
	}
	protected StepAdapter<BackgroundCorrection> bgCorrAdapter() {
		return getStepAdapter("Background Correction");
	}
	protected StepAdapter<TwoChannelExpNormalization> normAdapter() {
		return getStepAdapter("Normalization");
	}
	protected StepAdapter<RemoveFlaggedSpots> removeFlaggedSpotsAdapter(){
		return getStepAdapter("Remove Flagged Spots");
	}
	/**
	 * Runs validateField on File, then Channel 1 Sample, then Channel 2 Sample.
	 */
	public void validateDescriptor(DataDescriptor dd) {
		validateField("File", dd);
		validateField("Channel 1 Sample", dd);
		validateField("Channel 2 Sample", dd);
	}
}

/*
 * A single-channel processing type for Affymetrix CHP data. The constructor registers a log 2
 * parameter and step adapters for flagged-spot removal and replicate combining. Each getProcess
 * call builds a new AffyExpProcess from their current values.
 */
package legacy.bd.nexpr.settings;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.nexcommon.operations.CombineReplicates;
import legacy.bd.nexcommon.operations.RemoveFlaggedSpots;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexpr.process.AffyExpProcess;
import legacy.bd.nexpr.process.ExpProcess;

public class AffyExpProcessingType extends AbstractExpProcessingType {
	public static final String NAME = "Affymetrix CHP";

	public AffyExpProcessingType() {
		super(NAME);
		// Registered with false as its value, so by default getProcess turns the log step off.
		addParamValue(LOG2, false);
		
		List<StepAdapter> adapters = new ArrayList<StepAdapter>();
		adapters.add(ExpressionStepAdapters.removeFlaggedSpotsStepAdapter("A"));
		adapters.add(ExpressionStepAdapters.combineReplicatesStepAdapter());
		
		setStepAdapters(adapters.toArray(new StepAdapter[0]));
	}
	
	public ExpProcess getProcess() {
		AffyExpProcess process = new AffyExpProcess();
		Object paramVal = getParamValue(LOG2);
		// The value's string form goes through Boolean.parseBoolean, so anything other than "true"
		// in any letter case turns logging off. A null value leaves the process's own setting.
		if (paramVal != null)
			process.setPerformLog(Boolean.parseBoolean(paramVal.toString()));
		process.setRemoveFlaggedSpots(removeFlaggedSpotsAdapter().getOperation());
		process.setCombineReplicates(combineReplicatesAdapter().getOperation());
		return process;
	}
	
	private StepAdapter<RemoveFlaggedSpots> removeFlaggedSpotsAdapter() {
		// The cast is unchecked and the adapter is found by this name.
		return (StepAdapter<RemoveFlaggedSpots>)getStepAdapter("Remove Flagged Spots");
	}

	public int channelCount() {
		return 1;
	}

	public String getManufacturer() {
		return "Affymetrix";
	}
}

/*
 * Describes Nimblegen normalized data import as a one-channel type whose only step is combining
 * replicates, which getProcess copies into a new NimblegenProcess.
 */
package legacy.bd.nexpr.settings;

import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexpr.process.ExpProcess;
import legacy.bd.nexpr.process.NimblegenProcess;

public class NimblegenExpProcType extends AbstractExpProcessingType {
	
	public NimblegenExpProcType(){
		super("Nimblegen Normalized Data");
		setStepAdapters(new StepAdapter[]{ExpressionStepAdapters.combineReplicatesStepAdapter()});
	}
	
	public ExpProcess getProcess() {
		NimblegenProcess process = new NimblegenProcess();
		process.setCombineReplicates(combineReplicatesAdapter().getOperation());
		return process;
	}

	public int channelCount() {
		return 1;
	}

	public String getManufacturer() {
		return "Nimblegen";
	}

}

/*
 * Describes RMAExpress result import as a one-channel type with a Perform Log 2 parameter, false
 * by default, and a combine-replicates step. getProcess copies both into a new RMAExpressProcess.
 */
package legacy.bd.nexpr.settings;

import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexpr.process.ExpProcess;
import legacy.bd.nexpr.process.RMAExpressProcess;

public class RMAExpressProcessingType extends AbstractExpProcessingType {

	public static final String NAME = "RMAExpress Results";
	
	public RMAExpressProcessingType() {
		super(NAME);
		this.addParamValue("Perform Log 2", Boolean.FALSE);
		setStepAdapters(new StepAdapter[]{ExpressionStepAdapters.combineReplicatesStepAdapter()});
	}
	@Override
	public ExpProcess getProcess() {
		RMAExpressProcess process = new RMAExpressProcess();
		// The parameter is read through its string form, so a Boolean or a text value both work.
		// Anything other than true (ignoring case) turns log off, and a null value leaves the
		// process untouched.
		Object paramVal = this.getParamValue("Perform Log 2");
		if(paramVal != null)
			process.setPerformLog(Boolean.parseBoolean(paramVal.toString()));
		process.setCombineReplicates(combineReplicatesAdapter().getOperation());
		return process;
	}

	@Override
	public int channelCount() {
		return 1;
	}

	@Override
	public String getManufacturer() {
		return "Affymetrix";
	}

}

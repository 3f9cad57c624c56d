/*
 * Describes single-channel Illumina methylation data. It works like the Illumina expression type,
 * but its signal column can only be the average beta column. getProcess builds a new
 * IlluminaMethProcess with that column and the chosen replicate-combining operation. It reports
 * the same manufacturer as the expression type.
 */
package legacy.bd.nexpr.settings;

import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexpr.process.ExpProcess;
import legacy.bd.nexpr.process.IlluminaMethProcess;

public class IlluminaMethProcessingType extends AbstractExpProcessingType {
	public static final String NAME = "Illumina Methylation";
	public static final String HEADER = "[Sample Methylation Profile]";
	/**
	 * Despite the shared constant name, this value differs from the one in the expression type.
	 */
	public static final String AVG_SIGNAL = "AVG_Beta";
	public static final String SIGNAL_COL = "Signal Column";
	public static final String TARGET_ID = "TargetID";

	public IlluminaMethProcessingType() {
		super(NAME);
		// A one-option restricted list fixes the column while keeping it a named parameter.
		typeParamValues.addRestrictedParam(SIGNAL_COL, new String[]{AVG_SIGNAL}, AVG_SIGNAL);
		setStepAdapters(new StepAdapter[]{ExpressionStepAdapters.combineReplicatesStepAdapter()});
	}

	public ExpProcess getProcess()
	{
		IlluminaMethProcess process = new IlluminaMethProcess();

		process.setSignalColumn((String) getParamValue(SIGNAL_COL));
		process.setCombineReplicates(combineReplicatesAdapter().getOperation());

		return process;
	}
	
	public int channelCount() {
		return 1;
	}
	
	public String getManufacturer() {
		return ExpProcessingType.ILLUMINA;
	}
}

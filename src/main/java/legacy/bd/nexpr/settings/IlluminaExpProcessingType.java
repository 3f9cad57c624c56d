/*
 * Describes single-channel Illumina expression data. The user picks which signal column to read
 * from a fixed list of three, and combining replicates is the only processing step. getProcess
 * copies the current choices into a new IlluminaExpProcess on each call.
 */
package legacy.bd.nexpr.settings;

import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexpr.process.ExpProcess;
import legacy.bd.nexpr.process.IlluminaExpProcess;

public class IlluminaExpProcessingType
	extends AbstractExpProcessingType
{

	public static final String NAME = "Illumina";

	public static final String SIGNAL_COL = "Signal Column";

	public static final String HEADER = "[Sample Probe Profile]";

	public static final String MAX_SIGNAL = "MAX_Signal";
	public static final String MIN_SIGNAL = "MIN_Signal";
	public static final String AVG_SIGNAL = "AVG_Signal";

	public static final String TARGET_ID = "ProbeID";

	public IlluminaExpProcessingType()
	{
		super(NAME);
		// Restricts the signal column to the max, min or average column, defaulting to the
		// average.
		typeParamValues.addRestrictedParam(SIGNAL_COL, new String[]
		{ MAX_SIGNAL, MIN_SIGNAL, AVG_SIGNAL }, AVG_SIGNAL);
		// There is no normalization adapter here, only the replicate-combining step that
		// combineReplicatesAdapter reads.
		setStepAdapters(new StepAdapter[]
		{ ExpressionStepAdapters.combineReplicatesStepAdapter() });
	}

	public ExpProcess getProcess()
	{
		IlluminaExpProcess process;

		process = new IlluminaExpProcess();

		// The cast assumes the restricted parameter holds one of the String options above.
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

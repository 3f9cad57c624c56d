/*
 * Describes TCGA RMA import. Three parameters name the probe id, signal and flag columns,
 * defaulting to Probe Id, Signal and Call. The steps are flagged spot removal (with an empty
 * default flag string) followed by replicate combining. getProcess copies the column names and
 * both step operations into a new TCGARMAProcess.
 */
package legacy.bd.nexpr.settings;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.nexcommon.operations.RemoveFlaggedSpots;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexpr.process.ExpProcess;
import legacy.bd.nexpr.process.TCGARMAProcess;

public class TCGARMAProcessingType extends AbstractExpProcessingType {
	
	public static final String SIGNAL = "Signal Column";
	public static final String FLAG = "Flag Column";
	public static final String PROBE_ID = "Probe Id Column";

	public TCGARMAProcessingType() {
		super("TCGA RMA");
		this.addParamValue(PROBE_ID, "Probe Id");
		this.addParamValue(SIGNAL, "Signal");
		this.addParamValue(FLAG, "Call");
		List<StepAdapter> adapters = new ArrayList<StepAdapter>();
		adapters.add(ExpressionStepAdapters.removeFlaggedSpotsStepAdapter(""));
		adapters.add(ExpressionStepAdapters.combineReplicatesStepAdapter());
		this.setStepAdapters(adapters.toArray(new StepAdapter[0]));
	}

	@Override
	public ExpProcess getProcess() {
		TCGARMAProcess process = new TCGARMAProcess();
		// The column parameters are used through toString with no null check, so each of the three
		// must hold a value when getProcess runs.
		process.setProbeIdColumn(getParamValue(PROBE_ID).toString());
		process.setSignalColumn(getParamValue(SIGNAL).toString());
		process.setFlagColumn(getParamValue(FLAG).toString());
		process.setRemoveFlaggedSpots(removeFlaggedSpotsAdapter().getOperation());
		process.setCombineReplicates(combineReplicatesAdapter().getOperation());
		return process;
	}
	
	public int channelCount() {
		return 1;
	}
	
	/**
	 * Looks up the flagged spot removal step added in the constructor by its name.
	 */
	private StepAdapter<RemoveFlaggedSpots> removeFlaggedSpotsAdapter(){
		return getStepAdapter("Remove Flagged Spots");
	}
	
	public String getManufacturer(){
		return "Affymetrix";
	}

}

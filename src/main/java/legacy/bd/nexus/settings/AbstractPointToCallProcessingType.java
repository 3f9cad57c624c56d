package legacy.bd.nexus.settings;

import legacy.bd.nexcommon.settings.OperationType;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.io.probeloader.MultiChannelProbeLoader;
import legacy.bd.nexus.io.probeloader.ProbeLoader;
import legacy.bd.nexus.io.probeloader.ProbeLoaderConstants;
import legacy.bd.nexus.operations.CNCombineReplicates;
import legacy.bd.nexus.operations.Correction;
import legacy.bd.nexus.operations.NoCombineReplicates;
import legacy.bd.nexus.operations.NoOpCorrection;
import legacy.bd.nexus.operations.NoRecenterOp;
import legacy.bd.nexus.operations.QCOperation;
import legacy.bd.nexus.operations.Recenter;
import legacy.bd.nexus.process.DNAProcess;
import legacy.bd.nexus.process.PointToCallCGHProcess;
import legacy.bd.nexus.process.PointToCallProcess;
import legacy.bd.nexus.process.ProbeOperations;
import legacy.bd.nexus.process.SingleChannelLoader;
import legacy.bd.nexus.settings.affy.AffyCelProcessType;

/**
 * A type whose samples are loaded as probes, processed by the probe steps it has (combining
 * replicates within an array, systematic correction, recentering), combined between arrays, and
 * then segmented and called by the selected analysis operation. The analysis and quality steps
 * follow the steps given by the subclass.
 */
public abstract class AbstractPointToCallProcessingType extends AbstractCGHProcessingType {

	protected static final String FILE = ProbeLoaderConstants.FILE;

	protected AbstractPointToCallProcessingType(String name, StepAdapter[] steps, double sigThreshold, boolean snp) {
		super(name, withAnalysis(steps, sigThreshold, snp));
	}

	/**
	 * Appends analysis and then QC after the subclass steps. For example, 6 given steps give 8,
	 * with analysis at index 6 and QC at 7.
	 */
	private static StepAdapter[] withAnalysis(StepAdapter[] steps, double sigThreshold, boolean snp) {
		StepAdapter[] result = new StepAdapter[steps.length + 2];
		System.arraycopy(steps, 0, result, 0, steps.length);
		result[steps.length] = StepAdapters.analysisStepAdapter(sigThreshold, snp);
		result[steps.length + 1] = StepAdapters.qcOperationStepAdapter();
		return result;
	}

	protected abstract ProbeLoader getLoader(Organism organism);

	/**
	 * A step the type lacks is replaced by its no-op operation, so every type yields a complete
	 * process. Replicates are combined between arrays only when a subclass adds that step.
	 */
	public DNAProcess getDefinedProcess(Organism organism) {
		ProbeOperations probeOps = new ProbeOperations(recenter(),
			combineReplicates(StepAdapters.COMBINE_WITHIN), correction());
		PointToCallCGHProcess process = new PointToCallCGHProcess(getLoader(organism), probeOps,
			combineReplicates(StepAdapters.COMBINE_BETWEEN), analysisAdapter().getOperation());
		// withAnalysis always adds the QC step, so no fallback is needed.
		process.setQCOperation((QCOperation) getStepAdapterOperation(StepAdapters.QC));
		return process;
	}

	protected StepAdapter<PointToCallProcess> analysisAdapter() {
		return getStepAdapter(StepAdapters.ANALYSIS);
	}

	/**
	 * Loads every file of the sample named by fileKey, or numbered after it, through the single
	 * channel loader.
	 */
	protected ProbeLoader multi(SingleChannelLoader loader, String fileKey) {
		return new MultiChannelProbeLoader(loader, fileKey);
	}

	/**
	 * Sets the autosome call thresholds of every analysis operation that has them.
	 */
	protected void setThresholdDefaults(double highGain, double gain, double loss, double bigLoss) {
		// Operations lacking a threshold parameter are left unchanged.
		for (OperationType op : getStepAdapter(StepAdapters.ANALYSIS).getAllOperationTypes()) {
			setIfPresent(op, CnLrCallThresholds.HIGH_GAIN, highGain);
			setIfPresent(op, CnLrCallThresholds.GAIN, gain);
			setIfPresent(op, CnLrCallThresholds.LOSS, loss);
			setIfPresent(op, CnLrCallThresholds.BIG_LOSS, bigLoss);
		}
	}

	/**
	 * Only operations that declare the parameter are changed.
	 */
	private static void setIfPresent(OperationType op, CnLrCallThresholds thresh, double value) {
		if (op.getParamTableModel().paramExists(thresh.name))
			op.setValue(thresh.name, value);
	}

	private Recenter recenter() {
		// This step name must match the one StepAdapters.recenter registers.
		Object op = getStepAdapterOperation(AffyCelProcessType.RECENTER);
		return op == null ? new NoRecenterOp() : (Recenter) op;
	}

	private Correction correction() {
		Object op = getStepAdapterOperation(StepAdapters.CORRECTION);
		return op == null ? new NoOpCorrection() : (Correction) op;
	}

	private CNCombineReplicates combineReplicates(String step) {
		Object op = getStepAdapterOperation(step);
		return op == null ? new NoCombineReplicates() : (CNCombineReplicates) op;
	}
}

package legacy.bd.nexus.settings;

import legacy.bd.nexcommon.settings.AbstractOperationType;
import legacy.bd.nexcommon.settings.OperationType;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.ascat.AscatParameters;
import legacy.bd.nexus.operations.Correction;
import legacy.bd.nexus.operations.QCOperation;

/**
 * Base of the ASCAT types: a tumour read with its matched normal is corrected, then the ASCAT
 * analysis segments it and fits purity and ploidy, then its quality is measured. The correction
 * files are those of the plain type of the same arrays.
 */
public abstract class AbstractAscatProcessingType extends AbstractCGHProcessingType {

	/**
	 * correctionDataType is the name of the plain type of the same arrays, so correction files are
	 * looked up under that type rather than under name. The steps come in this order: correction,
	 * analysis, QC.
	 */
	protected AbstractAscatProcessingType(String name, String correctionDataType, double sigThreshold) {
		super(name, new StepAdapter[]{
			StepAdapters.correctionStepAdapter(correctionDataType),
			new StepAdapter<AscatParameters>(StepAdapters.ANALYSIS, new OperationType[]{new AscatOperationType(sigThreshold)}),
			StepAdapters.qcOperationStepAdapter()});
	}

	/**
	 * The analysis step has only the ASCAT operation, so this cast always holds.
	 */
	protected AscatParameters parameters() {
		return (AscatParameters) getStepAdapterOperation(StepAdapters.ANALYSIS);
	}

	protected Correction correction() {
		return (Correction) getStepAdapterOperation(StepAdapters.CORRECTION);
	}

	protected QCOperation qualityControl() {
		return (QCOperation) getStepAdapterOperation(StepAdapters.QC);
	}

	/**
	 * The ASCAT parameters. The spacing is entered in Kbp and passed on as entered, since the
	 * segmenter multiplies it by 1000 itself. The homozygous cut is the matched normal's BAF at
	 * which a probe counts as homozygous (0.8 and 0.2 are the same cut).
	 */
	private static class AscatOperationType extends AbstractOperationType<AscatParameters> {
		private static final String HOMOZ_CUT = "Homozygous Value Threshold";
		private static final String SIG_THRESH = "Significance Threshold";
		private static final String MAX_SPACING = "Max Contiguous Probe Spacing (Kbp)";
		private static final String MIN_PROBE_CNT = "Min number of probes per segment";
		private static final String HIGH_COPY = "High Copy Min Increase";
		private static final String GAMMA = "Gamma";

		AscatOperationType(double sigThreshold) {
			super("ASCAT");
			// 0.8 and its mirror 0.2 mark the same cut.
			addParamValue(HOMOZ_CUT, 0.8);
			addParamValue(SIG_THRESH, sigThreshold);
			// 1000 Kbp, that is 1 Mbp; the segmenter turns it into 1,000,000 bp.
			addParamValue(MAX_SPACING, 1000d);
			addParamValue(MIN_PROBE_CNT, 3);
			// Copies above two for a high copy call: 5 or more copies are high, 3 and 4 a gain.
			addParamValue(HIGH_COPY, 3);
			// Log R compaction of the arrays.
			addParamValue(GAMMA, 0.55);
		}

		public AscatParameters getOperation() {
			return new AscatParameters(getDoubleValue(HOMOZ_CUT), getDoubleValue(SIG_THRESH),
				getDoubleValue(MAX_SPACING), getIntValue(MIN_PROBE_CNT), getIntValue(HIGH_COPY),
				getDoubleValue(GAMMA));
		}
	}
}

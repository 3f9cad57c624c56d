package legacy.bd.nexus.settings;

import java.util.ArrayList;

import legacy.bd.nexcommon.operations.Normalization;
import legacy.bd.nexcommon.settings.AbstractOperationType;
import legacy.bd.nexcommon.settings.CommonStepAdapters;
import legacy.bd.nexcommon.settings.OperationType;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.operations.CNCombineReplicates;
import legacy.bd.nexus.operations.Correction;
import legacy.bd.nexus.operations.DiploidRegionsRecenter;
import legacy.bd.nexus.operations.MedianRecenter;
import legacy.bd.nexus.operations.NoRecenter;
import legacy.bd.nexus.operations.QCOperation;
import legacy.bd.nexus.operations.Recenter;
import legacy.bd.nexus.operations.RobustVarianceQC;
import legacy.bd.nexus.process.PointToCallProcess;
import legacy.bd.nexus.process.SegmentCallAlgorithm;
import legacy.bd.nexus.settings.affy.AffyCelProcessType;
import legacy.bd.nexus.settings.external.ExternalSegmentationOperationType;
import legacy.bd.nexus.settings.ig.CNSNPSegmentationOperationType;
import legacy.bd.nexus.settings.ig.DivideByMeanNormalizationType;
import legacy.bd.nexus.settings.ig.Fasst2SegmentationOperationType;
import legacy.bd.nexus.settings.ig.FasstSegmentationOperationType;
import legacy.bd.nexus.settings.ig.LinearCorrectionType;
import legacy.bd.nexus.settings.ig.LowessNormalizationType;
import legacy.bd.nexus.settings.ig.MeanCombineReplicatesType;
import legacy.bd.nexus.settings.ig.MedianCombineReplicatesType;
import legacy.bd.nexus.settings.ig.NoCombineReplicatesType;
import legacy.bd.nexus.settings.ig.NoOpCorrectionType;
import legacy.bd.nexus.settings.ig.QuadraticCorrectionType;
import legacy.bd.nexus.settings.ig.RankSegmentationOperationType;
import legacy.bd.nexus.settings.ig.SequentialLowessCorrectionType;
import legacy.bd.nexus.settings.ig.SnpFasst2SegmentationOperationType;
import legacy.bd.nexus.settings.ig.SnpFasstSegmentationOperationType;
import legacy.bd.nexus.settings.ig.ThresholdSegmentCallOperationType;

/**
 * The processing steps of the copy number types, each with its alternative operations; the first
 * operation of a step is its default.
 */
public class StepAdapters extends CommonStepAdapters {
	/**
	 * Step names are the keys that getStepAdapter and getStepAdapterOperation look up.
	 */
	public static final String ANALYSIS = "Analysis";
	public static final String CALLS = "Calls";
	public static final String CORRECTION = "Systematic Correction";
	public static final String QC = "Robust Variance Sample QC Calculation";
	public static final String COMBINE_WITHIN = "Combine Replicates Within Array";
	public static final String COMBINE_BETWEEN = "Combine Replicates Between Arrays";
	public static final String EXCLUDE_SEX_CHROM = "Exclude Sex Chromosomes";

	/**
	 * Systematic correction read from a file of the correction folder of the data type; "None"
	 * comes first.
	 */
	public static StepAdapter<Correction> correctionStepAdapter(String dataType) {
		// "None" is first, so it is the default; the other three use files of dataType.
		ArrayList<OperationType<Correction>> opTypes = new ArrayList<OperationType<Correction>>();
		opTypes.add(new NoOpCorrectionType());
		opTypes.add(new LinearCorrectionType(dataType));
		opTypes.add(new QuadraticCorrectionType(dataType));
		opTypes.add(new SequentialLowessCorrectionType(dataType));
		// The third argument names the operation taken when stored settings lack this step.
		return new StepAdapter<Correction>(CORRECTION, opTypes.toArray(new OperationType[0]),
			NoOpCorrectionType.NAME);
	}

	/**
	 * Recentering of the probe log ratios; settings stored before this step existed read as "None".
	 */
	public static StepAdapter<Recenter> recenter() {
		// Median comes first and so is the default for new settings, while settings stored before
		// the step existed read as None.
		ArrayList<OperationType<Recenter>> opTypes = new ArrayList<OperationType<Recenter>>();
		opTypes.add(new MedianRecenter());
		opTypes.add(new NoRecenter());
		opTypes.add(new DiploidRegionsRecenter());
		// AbstractPointToCallProcessingType looks up this same step name.
		return new StepAdapter<Recenter>(AffyCelProcessType.RECENTER, opTypes.toArray(new OperationType[0]),
			NoRecenter.NAME);
	}

	/**
	 * name is COMBINE_WITHIN or COMBINE_BETWEEN, the keys the process builder looks up. "None"
	 * comes first, so by default replicates are not combined.
	 */
	public static StepAdapter<CNCombineReplicates> combineReplicatesStepAdapter(String name) {
		ArrayList<OperationType<CNCombineReplicates>> opTypes = new ArrayList<OperationType<CNCombineReplicates>>();
		opTypes.add(new NoCombineReplicatesType());
		opTypes.add(new MeanCombineReplicatesType("Mean"));
		opTypes.add(new MedianCombineReplicatesType("Median"));
		return new StepAdapter<CNCombineReplicates>(name, opTypes.toArray(new OperationType[0]),
			NoCombineReplicatesType.OPNAME);
	}

	/**
	 * Turns stored segments into calls by thresholds.
	 */
	public static StepAdapter<SegmentCallAlgorithm> segmentToCallAdapter() {
		// A single operation, so threshold calling is the only choice.
		return new StepAdapter<SegmentCallAlgorithm>(CALLS,
			new OperationType[]{new ThresholdSegmentCallOperationType("Threshold")});
	}

	public static StepAdapter<QCOperation> qcOperationStepAdapter() {
		return new StepAdapter<QCOperation>(QC, new OperationType[]{new RobustVarianceQCType()});
	}

	/**
	 * Two-channel normalization; whether the sex chromosomes are left out of the fit is a
	 * parameter common to all its operations.
	 */
	public static StepAdapter<Normalization> normalizationStepAdapter() {
		ArrayList<OperationType<Normalization>> opTypes = new ArrayList<OperationType<Normalization>>();
		// Lowess comes first, so it is the default.
		opTypes.add(new LowessNormalizationType("Lowess"));
		opTypes.add(new DivideByMeanNormalizationType("Divide by Mean"));
		StepAdapter<Normalization> result = new StepAdapter<Normalization>(NORMALIZATION,
			opTypes.toArray(new OperationType[0]));
		// False by default; TwoChannelProcessingType reads it on each normalization() call.
		result.getCommonParamValues().addParamValue(EXCLUDE_SEX_CHROM, false);
		return result;
	}

	/**
	 * The segmentation and calling choices. SNP arrays get the SNP operations first, so one of
	 * them is the default; segmentation programs found in the external folder come last.
	 */
	public static StepAdapter<PointToCallProcess> analysisStepAdapter(double sigThreshold, boolean snp) {
		// For SNP arrays there are six built-in choices with SNP-FASST2 as the default; otherwise
		// three, with FASST2 as the default. The external list may add none.
		ArrayList<OperationType<PointToCallProcess>> opTypes = new ArrayList<OperationType<PointToCallProcess>>();
		if (snp) {
			opTypes.add(new SnpFasst2SegmentationOperationType("SNP-FASST2 Segmentation", sigThreshold));
			opTypes.add(new SnpFasstSegmentationOperationType("SNP-FASST Segmentation", sigThreshold));
			opTypes.add(new CNSNPSegmentationOperationType("SNP-Rank Segmentation", sigThreshold));
		}
		opTypes.add(new Fasst2SegmentationOperationType("FASST2 Segmentation", sigThreshold));
		opTypes.add(new FasstSegmentationOperationType("FASST Segmentation", sigThreshold));
		opTypes.add(new RankSegmentationOperationType("Rank Segmentation", sigThreshold, false));
		opTypes.addAll(ExternalSegmentationOperationType.getOperationTypes());
		return new StepAdapter<PointToCallProcess>(ANALYSIS, opTypes.toArray(new OperationType[0]));
	}

	/**
	 * Sample quality as the robust variance of the probe log ratios; the parameter is the share of
	 * extreme differences left out.
	 */
	private static class RobustVarianceQCType extends AbstractOperationType<QCOperation> {
		private static final String CUT = "Percentage Threshold";

		RobustVarianceQCType() {
			super("Robust Variance");
			// Default 0.1.
			addParamValue(CUT, 0.1);
		}

		public QCOperation getOperation() {
			return new RobustVarianceQC(getDoubleValue(CUT));
		}
	}
}

/*
 * Builds an analysis operation that first segments the probes with the subclass's algorithm and
 * then calls each segment against eleven log-ratio thresholds. The constructor registers the
 * subclass's segmentation parameters and then the threshold parameters. getOperation reads all of
 * them back by their stored names, together with the expected normalization, and pairs the
 * resulting caller with the segmentation algorithm.
 */
package legacy.bd.nexus.settings;

import legacy.bd.nexus.process.PointToCallProcess;
import legacy.bd.nexus.process.SegmentThenCallProcess;
import legacy.bd.nexus.process.SegmentationAlgorithm;
import legacy.bd.nexus.process.SimpleSegmentCaller;

/**
 * Segments the probes with the algorithm of the subclass, then calls each segment against the
 * log-ratio thresholds kept as parameters of this operation.
 */
public abstract class AbstractSegmentationThenThresholdOperationType extends PointToCallOperationType {

	public AbstractSegmentationThenThresholdOperationType(String name) {
		super(name);
		// The subclass override runs inside this constructor, before the subclass's own field
		// initializers have run, so it must not rely on them.
		addSegmentationParameters();
		SimpleSegmentCallerParams.addParamsToSNPOperation(this);
	}

	protected abstract void addSegmentationParameters();

	protected abstract SegmentationAlgorithm getSegmentationAlgorithm();

	/**
	 * The thresholds and the normalization are read on every call, so values changed after
	 * construction take effect in later operations; the normalization stays null unless it was set
	 * first.
	 */
	public PointToCallProcess getOperation() {
		SimpleSegmentCaller caller = new SimpleSegmentCaller(
			getDoubleValue(CnLrCallThresholds.HIGH_GAIN.name),
			getDoubleValue(CnLrCallThresholds.GAIN.name),
			getDoubleValue(CnLrCallThresholds.LOSS.name),
			getDoubleValue(CnLrCallThresholds.BIG_LOSS.name),
			getDoubleValue(CnLrCallThresholds.MALE_SEX_CHR_BIG_LOSS.name),
			getDoubleValue(CnLrCallThresholds.MALE_SEX_CHR_ZERO_TWO_THRESH.name),
			getDoubleValue(CnLrCallThresholds.ONE_ONE_THRESH.name),
			getDoubleValue(CnLrCallThresholds.TWO_ONE_THRESH.name),
			getDoubleValue(CnLrCallThresholds.TWO_TWO_THRESH.name),
			getDoubleValue(CnLrCallThresholds.THREE_ONE_GAIN.name),
			getDoubleValue(CnLrCallThresholds.FOUR_ONE_GAIN.name),
			expectedNormalization);
		return new SegmentThenCallProcess(getSegmentationAlgorithm(), caller);
	}
}

/*
 * Adds the eleven call thresholds to an operation, each with its default and group: four in the
 * autosome group and seven in the sex chromosome group.
 */
package legacy.bd.nexus.settings;

import legacy.bd.nexcommon.settings.AbstractOperationType;

/**
 * The call threshold parameters of a simple segment caller, added to an operation with the same
 * defaults and groups as the threshold call operation.
 */
public class SimpleSegmentCallerParams {
	public static final String AUTOSOME_GROUP = "Autosome Threshold Params";
	public static final String SEX_CHR_GROUP = "Sex Chr Threshold Params";

	public static void addParamsToSNPOperation(AbstractOperationType<?> op) {
		// The autosome defaults descend from high gain to big loss: 0.6, 0.2, -0.3, -1.
		add(op, CnLrCallThresholds.HIGH_GAIN, 0.6, AUTOSOME_GROUP);
		add(op, CnLrCallThresholds.GAIN, 0.2, AUTOSOME_GROUP);
		add(op, CnLrCallThresholds.LOSS, -0.3, AUTOSOME_GROUP);
		add(op, CnLrCallThresholds.BIG_LOSS, -1D, AUTOSOME_GROUP);
		add(op, CnLrCallThresholds.MALE_SEX_CHR_BIG_LOSS, -1D, SEX_CHR_GROUP);
		add(op, CnLrCallThresholds.MALE_SEX_CHR_ZERO_TWO_THRESH, -1D, SEX_CHR_GROUP);
		add(op, CnLrCallThresholds.ONE_ONE_THRESH, 0.3, SEX_CHR_GROUP);
		add(op, CnLrCallThresholds.TWO_ONE_THRESH, 0.3, SEX_CHR_GROUP);
		add(op, CnLrCallThresholds.TWO_TWO_THRESH, -0.3, SEX_CHR_GROUP);
		add(op, CnLrCallThresholds.THREE_ONE_GAIN, 1D, SEX_CHR_GROUP);
		add(op, CnLrCallThresholds.FOUR_ONE_GAIN, 1.5, SEX_CHR_GROUP);
	}

	private static void add(AbstractOperationType<?> op, CnLrCallThresholds thresh, double value, String group) {
		// Stored under name, shown as displayName, and grouped by group.
		op.addParamValue(thresh.name, thresh.displayName, value, group);
	}
}

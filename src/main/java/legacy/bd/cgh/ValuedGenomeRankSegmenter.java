/*
 * Segments a chromosome's log-ratio values by ranks. It extracts the raw doubles and passes them,
 * with the significance threshold, the minimum number of probes per segment and the adjust flag,
 * to CGHAlgorithms.rankSegment. Probe spacing and bounds handling are left to
 * AbstractLogRatioSegmenter.
 */
package legacy.bd.cgh;

import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;

public class ValuedGenomeRankSegmenter extends AbstractLogRatioSegmenter {
	private final double significanceThreshold;
	private final boolean adjust;

	public ValuedGenomeRankSegmenter(double maxConsecutiveProbeSpacingp, int minProbePerSegmentp, double significanceThresholdp,
			boolean innerProbeBound,boolean shouldAdjust) {
		super(maxConsecutiveProbeSpacingp, minProbePerSegmentp, innerProbeBound);
		significanceThreshold = significanceThresholdp;
		adjust = shouldAdjust;
	}

	@Override
	protected double[] segment(ValuedRegionList<Double> values) {
		return CGHAlgorithms.rankSegment(ValuedRegionLists.extractDoubleValues(values), significanceThreshold, minProbePerSegment,adjust);
	}
	
}

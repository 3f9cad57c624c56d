/*
 * Fasst2Segmenter whose model hook returns a Fasst3Model that also carries a mosaic stringency;
 * initialization and segmentation are inherited unchanged.
 */
package legacy.bd.nexus.process;

import legacy.bd.util.Pair;

public class Fasst3Segmenter extends Fasst2Segmenter {

	private final double cnMosaicStringency;

	public Fasst3Segmenter(double maxConsecutiveProbeSpacingp,
			double significanceThresholdp, int minProbesPerSeg,
			boolean innerProbeBound, GenderSpecificCaller gcaller, double cnMosaicStringency) {
		super(maxConsecutiveProbeSpacingp, significanceThresholdp, minProbesPerSeg,
				innerProbeBound, gcaller);
		// Assigned after super returns; that is enough because createModel is only reached later,
		// from initialize.
		this.cnMosaicStringency = cnMosaicStringency;
	}

	@Override
	protected Fasst3Model createModel(
			Pair<double[], double[]> actualComponents) {
		return new Fasst3Model(caller, actualComponents, significanceThreshold, cnMosaicStringency);

	}

}

/*
 * Fasst3 model factory: the ProbModel uses the HMM that the parent builds from the threshold run,
 * and the mosaic stringency goes to the parent.
 */
package legacy.bd.nexus.process;

import java.util.List;

import legacy.bd.math.Distribution;
import legacy.bd.util.Pair;

class Fasst3Model extends AbstractFasst3Model<ProbModel> {

	Fasst3Model(GenderSpecificCaller gcaller, 
			Pair<double[], double[]> mixtureDist, double sigThreshold,
			double cnMosaicStringency) {
		super(gcaller, mixtureDist, sigThreshold, cnMosaicStringency);
	}

	@Override
	public ProbModel createModel(CnThresholdRun cnThresholdRun,
			double minVal, double maxVal, List<Distribution> dists) {
		return new ProbModel(createHMM(cnThresholdRun), minVal, maxVal,
				dists);
	}

}

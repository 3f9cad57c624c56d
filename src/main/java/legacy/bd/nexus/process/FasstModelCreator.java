/*
 * Factory contract for the Fasst models: createDists builds per-state distributions from a
 * threshold run, and createModel combines them with value bounds into the model type T.
 */
package legacy.bd.nexus.process;

import java.util.List;

import legacy.bd.math.Distribution;

interface FasstModelCreator<T> {

	T createModel(CnThresholdRun cnThresholdRun, double minVal,
			double maxVal, List<Distribution> dists);

	List<Distribution> createDists(CnThresholdRun cnThresholdRun,
			double[] weights, double dropOff, Distribution core,
			AbstractFasstModel.UniformPseudoDistribution uniform);

}

/*
 * Fasst2 flavour of the model factory. It builds a ProbModel from an in/out HMM sized by the
 * threshold run's state count, and from one mixture distribution per interval between copy-number
 * thresholds.
 */
package legacy.bd.nexus.process;

import java.util.Arrays;
import java.util.List;

import legacy.bd.cgh.segment.HMM;
import legacy.bd.cgh.segment.InOutHMM;
import legacy.bd.math.Distribution;
import legacy.bd.math.MixtureDistribution;
import legacy.bd.util.Pair;

class Fasst2Model extends AbstractFasstModel<ProbModel> {

	Fasst2Model(GenderSpecificCaller gcaller, 
			Pair<double[], double[]> mixtureDist, double sigThreshold) {
		super(gcaller, mixtureDist, sigThreshold);
	}

	@Override
	public ProbModel createModel(CnThresholdRun cnThresholdRun, double minVal,
			double maxVal, List<Distribution> dists) {
		int stateCount = cnThresholdRun.getStateCount();
		double outTrans = computeOutTrans(stateCount);
		HMM hmm = new InOutHMM(stateCount, outTrans);
		return new ProbModel(hmm, minVal, maxVal, dists);
	}

	@Override
	public List<Distribution> createDists(CnThresholdRun cnThresholdRun,
			double[] weights, double dropOff, Distribution core,
			UniformPseudoDistribution uniform) {
		double[] thresholds = cnThresholdRun.getThresholds();
		 // n thresholds give n+1 intervals: below the first, between each adjacent pair, and above
		 // the last. For example, {-0.3, 0.3} gives three distributions. Each one mixes the core
		 // restricted to its interval with the uniform part, and at least one threshold is
		 // required.
		 Distribution[] result = new Distribution[thresholds.length + 1];
	     result[0] = new MixtureDistribution(weights, 
	    		 createDist(core, Double.NEGATIVE_INFINITY, thresholds[0], dropOff, dropOff),
	    		 uniform);

	     for(int i = 1; i < thresholds.length; i++){
	    	 result[i] = new MixtureDistribution(weights,
	    			 createDist(core, thresholds[i-1], thresholds[i], dropOff, dropOff),
	    			 uniform);
	     }

	     result[result.length - 1] = new MixtureDistribution(weights,
	    		 createDist(core, thresholds[thresholds.length - 1], Double.POSITIVE_INFINITY, dropOff, dropOff),
				 uniform);
	     return Arrays.asList(result);

	}

	@Override
	double computeLookupMinVal(double[] thresholds) {
		// Extends half a threshold gap below the first threshold, i.e. t0 - (t1 - t0)/2. For
		// {-0.3, 0.3}: (-0.9 - 0.3)/2 = -0.6. Needs at least two thresholds.
		return (3*thresholds[0] - thresholds[1])/2;
	}

	@Override
	double computeLookupMaxVal(double[] thresholds) {
		// The mirror of the minimum: half a gap above the last threshold. For last two thresholds
		// 0.3 and 0.8: (2.4 - 0.3)/2 = 1.05.
		return (3*thresholds[thresholds.length-1] - thresholds[thresholds.length-2])/2;
		}

}

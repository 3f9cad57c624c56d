/*
 * A no-op normalization for both single-channel and two-channel data: execute and normalize return
 * the input arrays unchanged in a new pair. It is not global, so globalNormalize throws
 * UnsupportedOperationException.
 */
package legacy.bd.nexpr.operations;

import java.util.List;

import legacy.bd.framework.Progress;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.util.Pair;

public class ExpNoneNorm implements TwoChannelExpNormalization,
		ExpSingleChannelNormalization {

	public Pair<double[], double[]> execute(String[] probes, double[] experiment,
			double[] control) {
		return Pair.create(experiment, control);
	}

	public Pair<String[], double[]> normalize(String[] probes,
			double[] expValues) {
		return new Pair<String[], double[]>(probes, expValues);
	}


	@Override
	public boolean isGlobal() {
		return false;
	}

	@Override
	public void globalNormalize(List<ExpArray> arrays, Progress progress) {
		throw new UnsupportedOperationException();
	}

}

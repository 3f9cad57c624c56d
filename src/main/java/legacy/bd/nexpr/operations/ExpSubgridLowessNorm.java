/*
 * Runs lowess normalization separately within each subgrid. For each list of probe indexes it
 * gathers the experiment and control values, normalizes them with an ExpLowessNorm using the same
 * smoothing factor, and writes the results back at those indexes. setSubgridIndexLists must be
 * called before execute. Indexes that appear in no list stay 0.0 in both outputs.
 */
package legacy.bd.nexpr.operations;

import java.util.List;

import legacy.bd.framework.Progress;
import legacy.bd.nexcommon.operations.AbstractLowessNorm;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.util.Pair;

public class ExpSubgridLowessNorm extends AbstractLowessNorm
		implements TwoChannelExpNormalization {

	/**
	 * One list of original probe indexes per subgrid; execute is the only reader.
	 */
	private List<List<Integer>> sgIndLists;

	public ExpSubgridLowessNorm() {
		this(0.2);
	}

	public ExpSubgridLowessNorm(double smtFactor) {
		super(smtFactor);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ExpSubgridLowessNorm) {
			ExpSubgridLowessNorm n2 = (ExpSubgridLowessNorm) obj;
			// The subgrid lists play no part in equality; only the smoothing factor is compared.
			return getSmoothingFactor() == n2.getSmoothingFactor();
		}
		return false;
	}

	public void setSubgridIndexLists(List<List<Integer>> sgIndLists) {
		this.sgIndLists = sgIndLists;
	}

	@Override
	public Pair<double[], double[]> execute(String[] probes, double[] experiment,
			double[] control) {
		ExpLowessNorm lowessNorm = new ExpLowessNorm(getSmoothingFactor());
		double[] finalExpResults = new double[experiment.length];
		double[] finalCtrlResults = new double[control.length];
		// Outputs are written back at the original probe indexes given by the subgrid lists.
		for (int i = 0; i < sgIndLists.size(); i++) {
			List<Integer> indexList = sgIndLists.get(i);
			double[] expVals = new double[indexList.size()];
			double[] ctrlVals = new double[indexList.size()];
			// Its entries stay null, which does no harm because ExpLowessNorm.execute does not
			// read the probe array.
			String[] subgridProbes = new String[indexList.size()];
			for (int j = 0; j < indexList.size(); j++) {
				expVals[j] = experiment[indexList.get(j)];
				ctrlVals[j] = control[indexList.get(j)];
			}
			Pair<double[], double[]> subgridResults =
					lowessNorm.execute(subgridProbes, expVals, ctrlVals);
			// Values that were not finite inside a subgrid come back from ExpLowessNorm as NaN and
			// are stored as NaN.
			for (int j = 0; j < indexList.size(); j++) {
				finalExpResults[indexList.get(j)] = subgridResults.first[j];
				finalCtrlResults[indexList.get(j)] = subgridResults.second[j];
			}
		}
		return Pair.create(finalExpResults, finalCtrlResults);
	}

	@Override
	public int hashCode() {
		int hash = 7;
		return hash;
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

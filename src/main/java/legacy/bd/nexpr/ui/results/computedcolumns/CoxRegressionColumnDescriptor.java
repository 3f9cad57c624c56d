package legacy.bd.nexpr.ui.results.computedcolumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import legacy.bd.math.datamatrix.DataMatrix;
import legacy.bd.nexcommon.data.FactoredSamples;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.data.NexprFactoredSamples;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

/**
 * Univariate Cox proportional hazards regression of survival on each probe's values across the
 * selected samples. The survival time is a numeric sample factor and the event comes from the
 * Event factor; ties are handled by Breslow's method and the p-value is the Wald test's.
 */
public class CoxRegressionColumnDescriptor extends ComputedColumnDescriptor {

	private static final long serialVersionUID = 1L;

	private static final int MAX_ITERATIONS = 30;

	private final String timeFactor;
	private final boolean pValue;
	private final int sampleCount;
	private final int eventCount;

	/**
	 * Made only by calculate; the counts are kept just for details.
	 */
	private CoxRegressionColumnDescriptor(String factor, boolean pval, int samples, int events) {
		timeFactor = factor;
		pValue = pval;
		sampleCount = samples;
		eventCount = events;
	}

	@Override
	public String getFullName() {
		return (pValue ? "Cox P-Value (" : "Cox Coef. (") + timeFactor + ")";
	}

	@Override
	protected String[] details() {
		return new String[] {
				"Survival time factor: " + timeFactor,
				"Value: " + (pValue ? "Wald test p-value" : "regression coefficient (log hazard ratio per unit)"),
				"Samples: " + sampleCount,
				"Events: " + eventCount };
	}

	/**
	 * Fits the model for every probe over the selected samples that have a numeric time and a
	 * known event; returns the coefficient column and the p-value column.
	 */
	public static Pair<ComputedColumn, ComputedColumn> calculate(String factorName) {
		NexprProject project = NexprProject.currentProject();
		List<Sample> selected = project.getSampleDataModel().getSelectedSamples();
		List<String> names = new ArrayList<String>();
		for (Sample s : selected) {
			names.add(s.name());
		}
		NexprFactoredSamples factored = new NexprFactoredSamples(project, factorName, names);
		if (factored.getEventFactor() == null) {
			throw new CompletionException("Cox regression requires a factor named Event with values "
					+ "\"alive\", \"living\", \"Censored\", \"dead\", \"deceased\" or \"Relapse\".");
		}

		List<Sample> used = new ArrayList<Sample>();
		List<Double> times = new ArrayList<Double>();
		List<Boolean> events = new ArrayList<Boolean>();
		for (Sample s : selected) {
			// A null alive means the Event value is unknown and the sample is skipped; an event is
			// a sample not alive.
			Boolean alive = factored.isAlive(s.name());
			double t = parse(factored.getFactorValue(s.name(), factorName));
			if (alive == null || Double.isNaN(t)) continue;
			used.add(s);
			times.add(t);
			events.add(!alive);
		}
		int eventCount = 0;
		for (boolean e : events) {
			if (e) eventCount++;
		}
		// Two usable samples and one event are the least a fit can use.
		if (used.size() < 2 || eventCount == 0) {
			throw new CompletionException("Cox regression needs at least two selected samples with a numeric "
					+ factorName + " and a known Event value, and at least one event.");
		}

		DataMatrix<String, Sample> data = project.getSampleDataModel().createSampleResultsData(used);
		int n = used.size();
		// Samples ordered by decreasing time, so each risk set is a prefix of the order.
		final double[] time = new double[n];
		boolean[] event = new boolean[n];
		int[] col = new int[n];
		Integer[] order = new Integer[n];
		for (int i = 0; i < n; i++) {
			order[i] = i;
		}
		for (int i = 0; i < n; i++) {
			time[i] = times.get(i);
		}
		// Descending time: times 3, 7 and 5 come out as 7, 5, 3.
		Arrays.sort(order, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return Double.compare(time[b], time[a]);
			}
		});
		double[] sortedTime = new double[n];
		for (int i = 0; i < n; i++) {
			int s = order[i];
			sortedTime[i] = time[s];
			event[i] = events.get(s);
			// The result matrix's column order need not follow used, so each column is looked up.
			col[i] = data.colHeaders().indexOf(used.get(s));
		}

		int rows = data.rows();
		double[] coefs = new double[rows];
		double[] pvals = new double[rows];
		double[] x = new double[n];
		boolean[] ok = new boolean[n];
		for (int r = 0; r < rows; r++) {
			for (int i = 0; i < n; i++) {
				x[i] = data.value(r, col[i]);
				// Missing or infinite values drop the sample for this probe only, so a probe may
				// be fitted on fewer than n samples.
				ok[i] = !Double.isNaN(x[i]) && !Double.isInfinite(x[i]);
			}
			double[] fit = fit(x, ok, event, sortedTime);
			coefs[r] = fit[0];
			pvals[r] = fit[1];
		}

		List<String> probes = data.rowHeaders();
		return Pair.create(
				new ComputedColumn(new CoxRegressionColumnDescriptor(factorName, false, n, eventCount), probes, coefs),
				new ComputedColumn(new CoxRegressionColumnDescriptor(factorName, true, n, eventCount), probes, pvals));
	}

	private static double parse(String value) {
		if (value == null) return Double.NaN;
		try {
			double v = Double.parseDouble(value.trim());
			return Double.isInfinite(v) ? Double.NaN : v;
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/**
	 * Newton-Raphson on the partial likelihood for one covariate; samples are in decreasing time
	 * order and only those marked ok take part. Returns {coefficient, p-value}, NaN when the fit
	 * is undefined.
	 */
	static double[] fit(double[] x, boolean[] ok, boolean[] event, double[] time) {
		int n = x.length;
		double mean = 0;
		int count = 0;
		int events = 0;
		for (int i = 0; i < n; i++) {
			if (ok[i]) {
				mean += x[i];
				count++;
				if (event[i]) events++;
			}
		}
		if (count < 2 || events == 0) return new double[] { Double.NaN, Double.NaN };
		mean /= count;
		// Centring does not change beta, since the shift cancels in the partial likelihood, but
		// keeps exp(beta * z) in range. Excluded samples get 0 and are skipped anyway.
		double[] z = new double[n];
		for (int i = 0; i < n; i++) {
			z[i] = ok[i] ? x[i] - mean : 0;
		}

		double beta = 0;
		double info = 0;
		for (int iter = 0; iter < MAX_ITERATIONS; iter++) {
			double[] ui = scoreAndInformation(beta, z, ok, event, time);
			info = ui[1];
			// Also catches NaN; zero information arises when all usable values are equal.
			if (!(info > 0)) return new double[] { Double.NaN, Double.NaN };
			double step = ui[0] / info;
			// Steps are capped so the iteration does not overshoot when the data nearly
			// separate.
			if (Math.abs(step) > 5) step = Math.signum(step) * 5;
			beta += step;
			// Relative stop: at beta 2 the loop ends once a step is under 3e-9.
			if (Math.abs(step) < 1e-9 * (1 + Math.abs(beta))) break;
		}
		// Recomputed at the final beta, since the loop's value belongs to the point before the
		// last step.
		info = scoreAndInformation(beta, z, ok, event, time)[1];
		if (!(info > 0)) return new double[] { beta, Double.NaN };
		double se = 1 / Math.sqrt(info);
		double wald = Math.abs(beta / se);
		// Two-sided normal p-value; a Wald statistic of 1.96 gives about 0.05.
		double p = 2 * (1 - cern.jet.stat.Probability.normal(wald));
		return new double[] { beta, p };
	}

	/**
	 * Score and observed information at beta, Breslow's handling of tied times: all samples with
	 * the same time join the risk set before the events at that time are counted.
	 */
	private static double[] scoreAndInformation(double beta, double[] z, boolean[] ok, boolean[] event,
			double[] time) {
		int n = z.length;
		// Sums over the risk set grow as time falls, because each risk set is a prefix of the
		// order.
		double s0 = 0, s1 = 0, s2 = 0;
		double score = 0, info = 0;
		int i = 0;
		while (i < n) {
			int j = i;
			// Adds every sample tied at this time to the risk set.
			while (j < n && time[j] == time[i]) {
				if (ok[j]) {
					double w = Math.exp(beta * z[j]);
					s0 += w;
					s1 += w * z[j];
					s2 += w * z[j] * z[j];
				}
				j++;
			}
			for (int k = i; k < j; k++) {
				if (ok[k] && event[k]) {
					// m is the risk-weighted mean of z; at beta 0 with z of -1 and 1 at risk, m is
					// 0 and the event adds 1 to info.
					double m = s1 / s0;
					score += z[k] - m;
					info += s2 / s0 - m * m;
				}
			}
			i = j;
		}
		return new double[] { score, info };
	}
}

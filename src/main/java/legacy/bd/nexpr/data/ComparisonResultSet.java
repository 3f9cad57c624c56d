/*
 * Holds the difference, p-value and optional corrected value for every comparison and row of a
 * matrix, and recomputes them when parameters change. update first reruns the pooled or plain
 * algorithm if pooling or the pool size changed. It then recomputes Benjamini–Hochberg q-values if
 * the correction method changed or the p-values were just recomputed. getRegulation turns these
 * numbers into up, down or unchanged calls.
 */
package legacy.bd.nexpr.data;

import java.util.Collections;
import java.util.List;

import legacy.bd.math.MultipleTestCorrection;
import legacy.bd.math.datamatrix.DataMatrix;
import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexpr.analysis.comparison.PoolingErrorComparisonAlgorithm;
import legacy.bd.nexpr.analysis.comparison.VanillaComparisonAlgorithm;
import legacy.bd.nexpr.model.Sample;

public class ComparisonResultSet {
	public static final String NONE = "None";
	public static final String FDR = "FDR (Benjamini Hochberg)";
	/**
	 * Maps a correction name to the label for its value column. Any name other than the two
	 * constants throws.
	 */
	public static String corrValueString(String corr)
	{
		if (NONE.equals(corr))
			return "P-Value";
		else if (FDR.equals(corr))
			return "Q-Value";
		else
			throw new IllegalArgumentException();
	}
	private final DataMatrix<String, Sample> data;
	private List<Comparison> comparisons;
	private double[][] values;
	private double[][] pvalues;
	private double[][] qvalues;//corrected values (for multiple test correction)
	private boolean poolIntensities;
	private int poolsize;
	private String correctionMethod;
	public ComparisonResultSet(DataMatrix<String, Sample> d,
			List<Comparison> comps, ComparisonParameters initialSettings) {
		this.data = d;
		this.comparisons = Collections.unmodifiableList(comps);
		this.values = new double[comparisons.size()][data.rows()];
		this.pvalues = new double[comparisons.size()][data.rows()];
		// This starts as the opposite of the requested setting, so the first setPooling call
		// always sees a change and fills values and pvalues.
		this.poolIntensities = !initialSettings.usePooling();
		update(initialSettings);
	}

	public boolean update(ComparisonParameters settings) {
		boolean changed = setPooling(settings.usePooling(),settings.poolSize());
		// Passing the pooling change as force ensures q-values are never left derived from stale
		// p-values.
		return setCorrectionType(settings.getMultipleTestCorrection(),changed);
	}

	private boolean setPooling(boolean pooling, int newPoolSize) {
		// When pooling stays off, a different pool size does not trigger a recompute.
		if (pooling != poolIntensities || (pooling && poolsize != newPoolSize))
		{
			poolIntensities = pooling;
			if (poolIntensities)
			{
				poolsize = newPoolSize;
				new PoolingErrorComparisonAlgorithm(poolsize).computeValues(data, comparisons, values,pvalues);
			}
			else
			{
				new VanillaComparisonAlgorithm().computeValues(data, comparisons, values,pvalues);
			}
			return true;
		}
		else
			return false;
	}

	public int compCount() {
		return comparisons.size();
	}
	public int probeCount() { return data.rows();}
	public List<String> probes() { return data.rowHeaders();}
	public List<Comparison> comparisons() { return comparisons;}
	public double getValue(int comp, int probe)
	{
		return values[comp][probe];
	}
	public double getPValue(int comp, int probe)
	{
		return pvalues[comp][probe];
	}
	/**
	 * With no correction, qvalues is null and the raw p-value is returned.
	 */
	public double getCorrectedValue(int comp, int probe)
	{
		if (qvalues == null)
			return getPValue(comp,probe);
		else
			return qvalues[comp][probe];
	}
	/**
	 * @return true if it has changed
	 */
	private boolean setCorrectionType(String method, boolean force) {
		// On the first call, correctionMethod is null, so the equals test fails and q-values are
		// computed. A null method throws NullPointerException.
		if (force || !method.equals(correctionMethod))
		{
			this.correctionMethod = method;
			if (correctionMethod.equals(NONE))
				qvalues = null;
			else if (correctionMethod.equals(FDR))
				qvalues = computeFDRQValues();
			else
				throw new IllegalArgumentException();
			return true;
		}
		else
			return false;
	}

	public String getCorrectionType() {return correctionMethod;}
	private double[][] computeFDRQValues()
	{
		double[][] result = new double[pvalues.length][];
		for (int i=0;i<result.length;++i)
		{
			result[i] = MultipleTestCorrection.benjaminiHochberg(pvalues[i]);
		}
		return result;
	}

	public DataMatrix<String, Sample> dataMatrix() {
		return data;
	}

	public String corrLabel() {
		return corrValueString(correctionMethod);
	}

	/**
	 * Returns 1, -1 or 0. With valThresh 1 and a corrected value at or below corrThresh, v = 1
	 * gives 1 and v = -1.5 gives -1. However, v = -1 gives 0, because the lower test is strict.
	 */
	public byte getRegulation(int comp, int probe, double valThresh, double corrThresh) {
		if (getCorrectedValue(comp,probe) <= corrThresh)
		{
			double v = getValue(comp,probe);
			if (v >= valThresh)
				return 1;
			else if (v < -valThresh)
				return -1;
		}
		return 0;
	}

}

/*
 * Mutable holder for the settings that drive a comparison run: a p-value threshold, a difference
 * threshold, the multiple-test correction name, whether to pool error, and the pool size.
 */
package legacy.bd.nexpr.data;

import legacy.bd.nexpr.settings.ComparisonSettings;
import legacy.bd.nexpr.settings.NexprSettings;

public class ComparisonParameters {
	private double pvalThresh;
	private double valThresh;
	/**
	 * ComparisonResultSet accepts only its NONE or FDR strings here and throws
	 * IllegalArgumentException for any other name.
	 */
	private String multipleTestCorrection;
	private boolean usePooling;
	/**
	 * The pool size is the degrees-of-freedom window for the pooled algorithm and matters only
	 * when pooling is on.
	 */
	private int poolSize;

	/**
	 * Takes a snapshot of the current global comparison settings. Later changes to those settings
	 * are not reflected in this object.
	 */
	public ComparisonParameters()
	{
		ComparisonSettings cs = NexprSettings.currentSettings().comparisons();
		this.pvalThresh = cs.pvalueThreshold();
		this.valThresh = cs.valueThreshold();
		this.multipleTestCorrection=cs.getMultipleTestCorrection();
		this.usePooling = cs.usePooling();
		this.poolSize = cs.poolSize();
	}

	public ComparisonParameters(double pvalThreshold, double valThreshold,
			String multipleTestCorrectionVal, boolean usePoolingVal,
			int poolSizeVal) {
		this.pvalThresh = pvalThreshold;
		this.valThresh = valThreshold;
		this.multipleTestCorrection=multipleTestCorrectionVal;
		this.usePooling = usePoolingVal;
		this.poolSize = poolSizeVal;
	}



	public double pvalueThreshold() {
		return pvalThresh;
	}

	public double valueThreshold() {
		return valThresh;
	}


	public void setpValueThreshold(double pvalThresh) {
		this.pvalThresh = pvalThresh;
	}
	public void setValueThreshold(double valThresh) {
		this.valThresh = valThresh;
	}

	public String getMultipleTestCorrection() {
		return multipleTestCorrection;
	}

	public void setMultipleTestCorrection(String mTestCorr) {
		this.multipleTestCorrection = mTestCorr;
	}

	public boolean usePooling() {
		return usePooling;
	}

	public void setUsePooling(boolean shouldPool){
		this.usePooling = shouldPool;
	}

	public int poolSize() {
		return poolSize;
	}

	public void setPoolSize(int newPoolSize) {
		this.poolSize = newPoolSize;
	}


}

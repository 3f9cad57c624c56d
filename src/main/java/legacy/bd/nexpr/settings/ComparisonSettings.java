/*
 * Holds the options for comparing expression values: a multiple-test correction method, a p-value
 * threshold, a value threshold, a pooling flag and a pool size. The values start at None, 0.01,
 * 0.1, false and 200. getSettings and setSettings use the same five keys, so a map written by one
 * can be read back by the other. The plain setters bypass the option check that setSettings
 * applies.
 */
package legacy.bd.nexpr.settings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import legacy.bd.io.HierarchicalSettable;
import legacy.bd.io.HierarchicalSettings;

public class ComparisonSettings implements HierarchicalSettable {

	/**
	 * The only correction names setSettings accepts. They are passed to getFromOptions as its
	 * allowed values.
	 */
	public static final Set<String> METHODS = new HashSet<String>(
	    Arrays.asList("None", "FDR (Benjamini Hochberg)"));

	public static final String MULTIPLE_TEST_CORRECTION = "Multiple Test Correction";
	public static final String PVALUE_THRESHOLD = "P-Value Threshold";
	public static final String VALUE_THRESHOLD = "Value Threshold";
	/**
	 * These two keys are private but still go into the settings map, so they round-trip with the
	 * three public keys.
	 */
	private static final String USE_POOLING = "Use Pooling";
	private static final String POOL_SIZE = "Pool Size";

	private double pvalueThreshold = 0.01;
	private double valueThreshold = 0.1;
	private String multipleTestCorrection = "None";
	private boolean usePooling = false;
	private int poolSize = 200;

	/**
	 * Returns a new raw map on each call. The primitive fields are autoboxed, so POOL_SIZE maps to
	 * an Integer and USE_POOLING maps to a Boolean.
	 */
	public Map getSettings() {
		Map result = new HashMap();
		result.put(MULTIPLE_TEST_CORRECTION, multipleTestCorrection);
		result.put(VALUE_THRESHOLD, valueThreshold);
		result.put(PVALUE_THRESHOLD, pvalueThreshold);
		result.put(USE_POOLING, usePooling);
		result.put(POOL_SIZE, poolSize);
		return result;
	}

	public int poolSize() {
		return poolSize;
	}

	public void setPoolSize(int size) {
		poolSize = size;
	}

	/**
	 * A null map changes nothing. Each lookup gets the field's current value as its last argument,
	 * so a missing key leaves that field where it was.
	 */
	public void setSettings(Map settings) {
		if(settings != null) {
			multipleTestCorrection =
				HierarchicalSettings.getFromOptions(settings, MULTIPLE_TEST_CORRECTION, 
				               METHODS, multipleTestCorrection);
			valueThreshold = 
				HierarchicalSettings.getDouble(settings, VALUE_THRESHOLD, valueThreshold);
			pvalueThreshold = 
				HierarchicalSettings.getDouble(settings, PVALUE_THRESHOLD, pvalueThreshold);
			usePooling = 
				HierarchicalSettings.getBoolean(settings, USE_POOLING, usePooling);
			poolSize = 
				HierarchicalSettings.getInt(settings, POOL_SIZE, poolSize);
		}
	}

	public double pvalueThreshold() {
		return pvalueThreshold;
	}

	public void setPvalueThreshold(double pv) {
		pvalueThreshold = pv;
	}

	public void setUsePooling(boolean shouldPool) {
		usePooling = shouldPool;
	}

	public boolean usePooling() {
		return usePooling;
	}

	public double valueThreshold() {
		return valueThreshold;
	}

	public void setValueThreshold(double vt)	{
		valueThreshold = vt;
	}

	public String getMultipleTestCorrection() {
		return multipleTestCorrection;
	}

	/**
	 * No check against METHODS is made here, unlike in setSettings.
	 */
	public void setMultipleTestCorrection(String corr) {
		multipleTestCorrection = corr;
	}
}

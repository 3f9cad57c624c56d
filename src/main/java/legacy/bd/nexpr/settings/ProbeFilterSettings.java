/*
 * Holds two probe filters: a variance filter, and a low-intensity filter with a sample percentage
 * and an intensity threshold. It converts these to and from a flat map of boxed values, which
 * NexprProjectSettings stores under its Probe Filters section. Any key missing from a loaded map
 * keeps its current value, so the defaults of 0.2 variance, 70 percent and threshold 8.0 survive
 * partial maps.
 */
package legacy.bd.nexpr.settings;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import legacy.bd.framework.AppInfo;
import legacy.bd.io.HierarchicalSettable;
import legacy.bd.nexcommon.ui.CommonOptions;

public class ProbeFilterSettings implements CommonOptions, HierarchicalSettable{

	private static final String FILTER_PROBES = "Filter Probes";
	private static final String PROBE_VARIANCE = "Probe Variance";
	private static final String FILTER_LOW = "Filter Low Intensity Probes";
	private static final String LOW_SAMPLE_PERCENTAGE = "Low Intensity Sample Percentage";
	private static final String LOW_INTENSITY_THRESHOLD = "Low Intensity Threshold";
	
	private boolean filterProbes;
	private double filterProbeVariance = 0.2D;
	private boolean filterLowIntensityProbes;
	private double samplePercentage;
	private double probeIntensityValue = 8.0D;
	
	public ProbeFilterSettings() {
		samplePercentage = 70.0D;
	}

	/**
	 * Empty; these values reach disk only through getSettings and setSettings.
	 */
	@Override
	public void load() {
	}

	@Override
	public void save() {
	}
	
	private File getFile() {
		return new File(AppInfo.appUserDir() + File.separator + "options.txt");
	}
	
	/**
	 * Unboxes a stored value, or returns the fallback when the key was absent. A value of another
	 * type, such as an Integer stored under a double key, fails with ClassCastException.
	 */
	private boolean getValue(Object obj, boolean defaultValue) {
		if(obj == null)
			return defaultValue;
		else
			return ((Boolean)obj).booleanValue();
	}
	
	private double getValue(Object obj, double defaultValue) {
		if(obj == null)
			return defaultValue;
		else
			return ((Double)obj).doubleValue();
	}
	
	public void setFilterProbes(boolean value) {
		filterProbes = value;
	}

	public boolean filterProbes() {
		return filterProbes;
	}

	public void setFilterProbeVariance(double value) {
		filterProbeVariance = value;
	}

	public double getFilterProbeVariance() {
		return filterProbeVariance;
	}

	public void setFilterLowIntensityProbes(boolean value) {
		filterLowIntensityProbes = value;
	}

	public boolean filterLowIntensityProbes() {
		return filterLowIntensityProbes;
	}

	public void setLowIntensityProbeVal(double value) {
		probeIntensityValue = value;
	}

	public double getLowIntensityProbeVal() {
		return probeIntensityValue;
	}

	public void setSamplePercentage(double value) {
		samplePercentage = value;
	}

	public double getSamplePercentage() {
		return samplePercentage;
	}
	@Override
	public Map getSettings(){
		Map pfs = new HashMap();
		pfs.put(FILTER_PROBES, Boolean.valueOf(filterProbes));
		pfs.put(PROBE_VARIANCE, Double.valueOf(filterProbeVariance));
		pfs.put(FILTER_LOW, Boolean.valueOf(filterLowIntensityProbes));
		pfs.put(LOW_SAMPLE_PERCENTAGE, Double.valueOf(samplePercentage));
		pfs.put(LOW_INTENSITY_THRESHOLD, Double.valueOf(probeIntensityValue));
		return pfs;
	}

	@Override
	public void setSettings(Map pfs){
		filterProbes = getValue(pfs.get(FILTER_PROBES), filterProbes);
		filterProbeVariance = getValue(pfs.get(PROBE_VARIANCE), filterProbeVariance);
		filterLowIntensityProbes = getValue(pfs.get(FILTER_LOW), filterLowIntensityProbes);
		samplePercentage = getValue(pfs.get(LOW_SAMPLE_PERCENTAGE), samplePercentage);
		probeIntensityValue = getValue(pfs.get(LOW_INTENSITY_THRESHOLD), probeIntensityValue);
	}
	
	/**
	 * True when at least one filter is switched on; the variance, percentage and threshold values
	 * alone don't count.
	 */
	public boolean hasFilters(){
		return filterProbes || filterLowIntensityProbes;
	}

}

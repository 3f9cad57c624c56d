/*
 * Holds analysis options: a dye-effect flag, a perform-correction flag that starts true, and a
 * sorted set of correction factor names. getSettings and setSettings convert these to and from a
 * flat map. save and load do nothing.
 */
package legacy.bd.nexpr.settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import legacy.bd.io.HierarchicalSettable;
import legacy.bd.io.HierarchicalSettings;
import legacy.bd.nexcommon.ui.CommonOptions;

public class ArrayAnalysisSettings implements HierarchicalSettable, CommonOptions {
	private static final String DYE_EFFECT = "Dye Effect";
	
	private static final String CORRECTION_FACTORS = "Correction Factors";
	private static final String PERFORM_CORRECTION = "Perform Correction";
	
	private boolean dyeEffect;
	private boolean performCorrection = true;
	
	private Set<String> correctionFactors = new TreeSet<String>();

	
	public Map getSettings() {
		Map result = new HashMap();
		
		// The factors are copied into a new list, so later changes to the set do not show in the
		// returned map.
		result.put(CORRECTION_FACTORS, new ArrayList<String>(correctionFactors));
		result.put(DYE_EFFECT, dyeEffect);
		result.put(PERFORM_CORRECTION, performCorrection);
		
		return result;
	}
	
	public void setSettings(Map settings) {
		// The factor set changes only when its key is present. It is cleared and refilled in
		// place, so a set obtained earlier from getCorrectionFactors sees the new contents. A
		// value that is not a collection throws ClassCastException.
		if (settings.containsKey(CORRECTION_FACTORS)) {
			correctionFactors.clear();
			correctionFactors.addAll((Collection<String>)settings.get(CORRECTION_FACTORS));
		}
		// Current values are passed as the fallbacks for these flags.
		setDyeEffect(HierarchicalSettings.getBoolean(settings, DYE_EFFECT, isDyeEffect()));
		setPerformCorrection(HierarchicalSettings.getBoolean(settings, PERFORM_CORRECTION, performCorrection()));
	}
	
	
	/**
	 * Returns the live set, so a caller's edits change these settings directly.
	 */
	public Set<String> getCorrectionFactors() {return correctionFactors;}
	
	public void setCorrectionFactors(Set<String> factors) {
		// Copies into a new sorted set, which drops duplicates, so later changes to the argument
		// have no effect here.
		this.correctionFactors = new TreeSet<String>(factors);
	}
	
	public boolean isDyeEffect() {return dyeEffect;}
	public void setDyeEffect(boolean dyeEffect) {this.dyeEffect = dyeEffect;}
	
	public boolean performCorrection() {return performCorrection;}
	public void setPerformCorrection(boolean correct) {performCorrection = correct;}

	
	@Override
	public void save() {
	}
	
	@Override
	public void load() {
	}
}

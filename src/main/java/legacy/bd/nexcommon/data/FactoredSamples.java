package legacy.bd.nexcommon.data;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class FactoredSamples {
	
	/** Determines the time or event depending on whether this
	 *  factored sample is survival. 
	 */
	public abstract String getEventFactor();
	
	/** Gets meta (factor names) data related to the samples. */
	public abstract Set<String> collectFactorNames();
	
	/** Gets names of factors that are numeric in nature. */
	public abstract String[] getNumericFactorNames();
	
	public abstract List<String> getSamples();
	
	public abstract Map<String,String> getFactorValues(String factor); 
	
	/** Returns true if there is some collection of factor values
	 *  associated with the factor. */
	public abstract boolean hasFactor(String factor);
    
    /** Partitions the samples according to the base factor.
     *  If ordered is specified, partitions are placed in survival
     *  result on the order of event factor values.
     * */
    public abstract Map<String,List<String>> partitionSamples(
    		boolean ordered);
    
    /** Generate a map of colors to the values supplied. */
    public abstract Map<String,Color> createColors(Set<String> values);
    
    /** Gets the name of the base factor. */
    public abstract String getBaseFactorName();
    
    public abstract String getFactorValue(String sample, String factor);
	
	public Boolean isAlive(String sample) {
		String fv = getFactorValue(sample, getEventFactor());
		return isAliveValue(fv);		
	}
	
	/**
	 * Returns a three-way answer: true for alive or censored labels, false for dead or relapse
	 * labels, and null for anything else including null, so callers must check for null before
	 * unboxing.
	 */
	public static Boolean isAliveValue(String fv) {
		if("Alive".equalsIgnoreCase(fv) || 
			"Living".equalsIgnoreCase(fv) || 
			"Censored".equalsIgnoreCase(fv)) {
			return true;
		}else if("Dead".equalsIgnoreCase(fv) ||
			"DECEASED".equalsIgnoreCase(fv) ||
			"Relapse".equalsIgnoreCase(fv)) {
			return false;
		}else {
			return null;
		}
	}
	
	/** Gets all the samples that have undefined event factor 
	 *  for the analysis */
	public List<String> samplesWithUndefinedEventValue() {
		ArrayList<String> result = new ArrayList<String>();
		for(String sample : getSamples()) {
			// Samples whose event value is null or not a recognised label are collected, so they
			// can be left out of survival analysis.
			if(isAlive(sample) == null) {
				result.add(sample);
			}
		}
		return result;
	}
	
}

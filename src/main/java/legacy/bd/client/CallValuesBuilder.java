/*
 * Regroups a genome of integer calls into a CallValues map from call value to chromosome name to a
 * flat array of interval bounds, collected in lists first and then turned into double arrays.
 */
package legacy.bd.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.net.CallValues;
import legacy.bd.util.Lists;

public class CallValuesBuilder {
	
	public static CallValues buildCallValues(ValuedGenome<Integer> calls){
		return new CallValues(partition(calls));
	}
	
	private static Map<Integer,Map<String,double[]>> partition(ValuedGenome<Integer> vg){
		Map<Integer, Map<String, List<Double>>> temp = new HashMap<Integer, Map<String,List<Double>>>();
		// Chromosomes follow availableChromosomes order and regions their list order, which sets
		// the order of pairs in each array.
		for(int chrom : vg.availableChromosomes()){
			for(ValuedRegion<Integer> r : vg.get(Integer.valueOf(chrom))){
				addValue(temp, r);
			}
		}
		return toArrays(temp);		
	}
	
	/**
	 * Creates the inner map and list on first use of a call value or chromosome name.
	 */
	private static void addValue(Map<Integer, Map<String,List<Double>>> entries, ValuedRegion<Integer> value){
		Map<String,List<Double>> entry = entries.get(value.getValue());
		if(entry==null){
			entry = new HashMap<String,List<Double>>();
			entries.put(value.getValue(), entry);
		}
		ChromosomeRegion r = value.getRegion();
		List<Double> intervals = entry.get(r.chromName());
		if(intervals==null){
			intervals = new ArrayList<Double>();
			entry.put(r.chromName(), intervals);
		}
		// Start and end are appended as a pair, so two regions with call 2 on chromosome 1 at
		// 0–100 and 500–800 give [0, 100, 500, 800].
		intervals.add(r.start());
		intervals.add(r.end());
	}
	
	private static Map<Integer, Map<String, double[]>> toArrays(Map<Integer, Map<String, List<Double>>> v){
		HashMap<Integer, Map<String,double[]>> result = new HashMap<Integer, Map<String, double[]>>();
		for(Integer i : v.keySet()){
			HashMap<String, double[]> vals = new HashMap<String, double[]>();
			result.put(i, vals);
			Map<String,List<Double>> vi = v.get(i);
			for(String chromosome : vi.keySet()){
				double[] intervals = Lists.toDouble(vi.get(chromosome));
				vals.put(chromosome, intervals);
			}
		}		
		return result;
	}
	
}

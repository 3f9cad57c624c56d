/*
 * Merges pairs of entries from a map of integer codes to string-keyed double arrays: gains combine
 * codes 1 and 2, losses -1 and -2, and LOH 0 and 1. Each merged map is built once by lookup and
 * cached under the unordered pair of codes, so repeat calls return the same map object. Equality
 * compares codes, string keys and array contents deeply.
 */
package legacy.bd.net;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CallValues {
	public final Map<Integer, Map<String, double[]>> values;
	/**
	 * Keyed by a set so the pair order does not matter; filled lazily and never cleared, so each
	 * result reflects values as they were at the first call for that pair.
	 */
	private Map<Set<Integer>, Map<String, double[]>> cache = new HashMap<Set<Integer>, Map<String, double[]>>();
	
	
	public CallValues (Map<Integer, Map<String, double[]>> vs) {
		values = vs;
	}
	
	
	@Override public boolean equals (Object obj) {
		if (!(obj instanceof CallValues)) return false;
		CallValues c = (CallValues) obj;
		if (!values.keySet().equals(c.values.keySet())) return false;
		for (Integer i : values.keySet()) {
			Map<String, double[]> v = values.get(i);
			Map<String, double[]> v2 = c.values.get(i);
			if (!v.keySet().equals(v2.keySet())) return false;
			for (String s : v.keySet()) {
				if (!Arrays.equals(v.get(s), v2.get(s))) return false;
			}
		}
		return true;
	}
	
	
	@Override public int hashCode() {
		return 3;
	}
	
	
	public Map<String, double[]> computeGains() {
		return lookup(1, 2);
	}
	
	
	private Map<String, double[]> lookup(int i1, int i2) {
		Set<Integer> s = new HashSet<Integer>();
		s.add(i1);
		s.add(i2);
		Map<String, double[]> result = cache.get(s);
		if (result == null) {
			result = merge(i1, i2);
			cache.put(s, result);
		}
		return result;
	}
	
	
	public Map<String, double[]> computeLosses() {
		return lookup(-1, -2);
	}


	public Map<String, double[]> computeLOH() {
		return lookup(0, 1);
	}
	
	
	/**
	 * If only one code is present, its inner map is returned as is; keys present under both codes
	 * get their arrays joined.
	 */
	private Map<String, double[]> merge(int u, int v) {
		Map<String, double[]> mu = values.get(u);
		Map<String, double[]> mv = values.get(v);
		if (mu == null && mv == null) return new HashMap<String, double[]>();
		if (mu == null) return mv;
		if (mv == null) return mu;
		HashSet<String> all = new HashSet<String>();
		all.addAll(mu.keySet());
		all.addAll(mv.keySet());
		HashMap<String, double[]> result = new HashMap<String, double[]>();
		for (String s : all) {
			result.put(s, merge(mu.get(s), mv.get(s)));
		}
		return result;
	}
	
	
	/**
	 * Example: {3.0, 1.0} and {2.0} give {1.0, 2.0, 3.0}; a null side yields the other array
	 * unchanged.
	 */
	private double[] merge(double[] u, double[] v) {
		if (u == null) return v;
		if (v == null) return u;
		double[] result = new double[u.length+v.length];
		System.arraycopy(u, 0, result, 0, u.length);
		System.arraycopy(v, 0, result, u.length, v.length);
		Arrays.sort(result);
		return result;
	}
}

/*
 * Serves as a group key: a factor-to-value map plus the group's size, named by joining its values.
 * Equality and hashing use the map only, so the size does not affect lookups.
 */
package legacy.bd.nexcommon;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapFactored implements Factored {
	private LinkedHashMap<String, String> factors;
	private String name;
	private int size;

	public MapFactored(LinkedHashMap<String, String> fs, int size) {
		this.factors = fs;
		this.size = size;
	}

	public String getFactorValue(String factor) {
		return factors.get(factor);
	}

	public Map<String, String> factors() {
		return factors;
	}

	public String name() {
		if (name == null) {
			name = getName();
		}
		return name;
	}

	/**
	 * Joins values in key order, e.g. {type=a, dose=high} gives "a, high", and toString then gives
	 * "a, high (3)" for size 3.
	 */
	private String getName() {
		StringBuffer buf = new StringBuffer();
		boolean first = true;
		for (String k : factors.keySet()) {
			if (!first) {
				buf.append(", ");
			}
			buf.append(factors.get(k));
			first = false;
		}
		return buf.toString();
	}

	public String toString() {
		return name() + " (" + size + ")";
	}

	public boolean equals(Object obj) {
		return obj instanceof MapFactored && factors.equals(((MapFactored) obj).factors);
	}

	public int hashCode() {
		return factors.hashCode();
	}
}

/*
 * Static helpers that gather factor names and values across samples, assign evenly spread hues to
 * a factor's values, and group samples by their values for chosen factors. partition builds each
 * group key with extractKey, and FactorManager uses collectFactors and partition to build its
 * grouping.
 */
package legacy.bd.nexcommon;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import legacy.bd.util.Maps;

public class FactorUtil {
	public static <T extends Factored> Map<String, Set<String>> collectFactorValues(Collection<T> samples,
			Set<String> visibleFactors) {
		Map<String, Set<String>> values = new HashMap<String, Set<String>>();
		for (T s : samples) {
			Map<String, String> fvs = s.factors();
			for (String f : fvs.keySet()) {
				// A null visibleFactors set means every factor is kept.
				if ((visibleFactors != null) && !visibleFactors.contains(f)) {
					continue;
				}
				Set<String> vals = values.get(f);
				if (vals == null) {
					vals = new TreeSet<String>();
					values.put(f, vals);
				}
				vals.add(fvs.get(f));
			}
		}
		return values;
	}

	public static Map<String, Color> createColors(String factorName, Set<String> factorValues) {
		TreeSet<String> vals = new TreeSet<String>(factorValues);
		// Seeded by the name's hash, so a factor gets the same colors on every run; with 4 values
		// the offset is 0.25, and a start of 0.7 gives hues 0.7, 0.95, 1.2 and 1.45, which
		// getHSBColor wraps by keeping only the fraction. An empty set gives an empty map.
		float current = new Random(factorName.hashCode()).nextFloat();
		float offset = 1.0f / vals.size();
		Map<String, Color> colors = new HashMap<String, Color>();
		for (String v : vals) {
			colors.put(v, Color.getHSBColor(current, 1.0f, 1.0f));
			current += offset;
		}
		return colors;
	}

	public static <T extends Factored> Set<String> collectFactors(Collection<T> samples) {
		Set<String> factors = new TreeSet<String>();
		for (T s : samples) {
			factors.addAll(s.factors().keySet());
		}
		return factors;
	}

	public static LinkedHashMap<String, String> extractKey(Factored sample, List<String> relevantFactors) {
		Map<String, String> factors = sample.factors();
		LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
		for (String f : relevantFactors) {
			String s = factors.get(f);
			// Samples lacking a factor are keyed by "", so they fall into one group together.
			result.put(f, s == null ? "" : s);
		}

		return result;
	}

	public static <T extends Factored> Map<LinkedHashMap<String, String>, Set<T>> partition(Collection<T> samples,
			List<String> relevantFactors) {
		Map<LinkedHashMap<String, String>, Set<T>> result = new HashMap<LinkedHashMap<String, String>, Set<T>>();
		for (T s : samples) {
			LinkedHashMap<String, String> key = extractKey(s, relevantFactors);
			Maps.createOrGetSet(result, key).add(s);
		}
		return result;
	}

}

/*
 * Removes control spots from probe data, or replaces their values with NaN, by matching each probe
 * ID against control names set beforehand. Matching ignores case, and a name containing '*'
 * matches any probe ID that contains the name with the stars removed. setControls must run before
 * execute, because find reads the prepared controls and wild arrays.
 */
package legacy.bd.nexpr.operations;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.util.Lists;
import legacy.bd.util.Pair;
import legacy.bd.util.Triple;

public class RemoveControlSpots {

	/**
	 * Lower-cased control names with '*' removed; wild[i] marks the entries that were wildcards.
	 */
	private String[] controls;
	private boolean[] wild;
	private int absent;

	/**
	 * Prepares the patterns once so find need not reprocess them for each probe; e.g. "AFFX*"
	 * becomes "affx" with wild set, which matches "AFFX-BioB".
	 */
	public void setControls(String[] controls) {
		this.controls = new String[controls.length];
		wild = new boolean[controls.length];
		for (int i = 0; i < controls.length; i++) {
			String s = controls[i].toLowerCase();
			if (s.indexOf("*") >= 0) {
				s = s.replaceAll("\\*", "");
				wild[i] = true;
			}
			this.controls[i] = s;
		}
	}

	/**
	 * Keeps the three arrays parallel: a matched probe is dropped from all three, or kept with NaN
	 * in both value arrays, so the output length equals the input length when replaceWithNan is
	 * true and otherwise shrinks by the number of matches.
	 */
	public Triple<String[], double[], double[]> execute(String[] probes, double[] expValues,
	                                                    double[] ctrlValues, boolean replaceWithNan) {
		List<String> probeList = new ArrayList<String>();
		List<Double> expValueList = new ArrayList<Double>();
		List<Double> ctrlValueList = new ArrayList<Double>();

		for (int i = 0; i < probes.length; i++) {
			if (find(controls, probes[i]) < 0) {
				probeList.add(probes[i]);
				expValueList.add(expValues[i]);
				ctrlValueList.add(ctrlValues[i]);
			} else if (replaceWithNan) {
				probeList.add(probes[i]);
				expValueList.add(Double.NaN);
				ctrlValueList.add(Double.NaN);
			}
		}

		return Triple.create(probeList.toArray(new String[0]), Lists.toDouble(expValueList),
				Lists.toDouble(ctrlValueList));
	}

	/**
	 * Single-channel form of the same filtering, with the same length rule.
	 */
	public Pair<String[], double[]> execute(String[] probes, double[] expValues,
	                                        boolean replaceWithNan) {
		List<String> probeList = new ArrayList<String>();
		List<Double> expValueList = new ArrayList<Double>();

		for (int i = 0; i < probes.length; i++) {
			if (find(controls, probes[i]) < 0) {
				probeList.add(probes[i]);
				expValueList.add(expValues[i]);
			} else if (replaceWithNan) {
				probeList.add(probes[i]);
				expValueList.add(Double.NaN);
			}
		}

		return Pair.create(probeList.toArray(new String[0]), Lists.toDouble(expValueList));
	}

	/**
	 * Returns the index of the first matching control, or -1; array must be the controls field,
	 * because wild is indexed alongside it.
	 */
	private int find(String[] array, String value) {
		for (int i = 0; i < array.length; i++) {

			if (wild[i]) {
				// A wildcard made only of stars becomes an empty string and matches every probe.
				if (value.toLowerCase().indexOf(array[i]) >= 0) {
					return i;
				}
			} else {
				if (value.equalsIgnoreCase(array[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	private int findold(String[] array, String value) {
		for (int i = 0; i < array.length; i++) {
			String s = array[i].toLowerCase();
			if (s.indexOf("*") >= 0) {
				s = s.replaceAll("\\*", "");
				if (value.toLowerCase().indexOf(s) >= 0) {
					return i;
				}
			} else if (value.equalsIgnoreCase(s)) {
				return i;
			}
		}
		return -1;
	}

}

/*
 * Pairs every factor value set with one chosen baseline set, giving one comparison of each other
 * set against that baseline.
 */
package legacy.bd.nexcommon.ui.comparison;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexcommon.data.FactorValueSet;

public class SelectedBaselineComparisonBuilder implements ComparisonBuilder {

	private List<FactorValueSet> setList;
	private FactorValueSet selected;

	public SelectedBaselineComparisonBuilder(List<FactorValueSet> setList) {
		this.setList = setList;
	}

	@Override
	public List<Comparison> getComparisons(
			List<FactorValueSet> unuedFactorValueSets) {
		ArrayList<Comparison> result = new ArrayList<Comparison>(setList.size() - 1);
		// The baseline itself is skipped through equals. With sets A, B, C and B selected, the
		// result is (A, B) and (C, B). The list passed in is not read.
		for (FactorValueSet fvs : setList) {
			if (fvs.equals(selected))
				continue;
			Comparison comp = new Comparison(fvs, selected, Comparison.SELECTED);
			result.add(comp);
		}
		return result;
	}
	
	public List<FactorValueSet> getFactorValueSets() {
		return setList;
	}

	public void setSelectedFVSet(FactorValueSet fvs) {
		selected = fvs;
	}

	@Override
	public String invalidStateMessage() {
		if (selected == null)
			return "Select a value set";
		return null;
	}
}

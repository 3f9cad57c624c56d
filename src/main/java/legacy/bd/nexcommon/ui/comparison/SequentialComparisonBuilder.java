package legacy.bd.nexcommon.ui.comparison;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexcommon.data.FactorValueSet;

/**
 * Compares a sequence of factor-value-sets sequentially. If the sequence
 * consists of two Sets S1 and S2, then there will be one Comparison
 * created comparing S1 with S2. If there are more than two
 * Sets, then comparisons are created between the adjacent members of the
 * sequence, plus there will be added one Comparison between the last and
 * the first members.  
 */
public class SequentialComparisonBuilder implements ComparisonBuilder {

	private FactorValueSetTableModel tableModel;

	public SequentialComparisonBuilder(List<FactorValueSet> setList) {
		// The cast requires the caller to pass an ArrayList; any other List fails here with a
		// ClassCastException.
		tableModel = new FactorValueSetTableModel((ArrayList<FactorValueSet>) setList);
	}

	@Override
	public List<Comparison> getComparisons(List<FactorValueSet> unused) {
		List<FactorValueSet> fvSequence = tableModel.getFVSets();
		int fvSize = fvSequence.size();
		// For n sets the result holds n-1 adjacent pairs plus one closing pair when n > 2, e.g. 4
		// sets give 3 + 1 = 4; 2 sets give 1; 0 or 1 sets give none.
		ArrayList<Comparison> result = new ArrayList<Comparison>(
				fvSize == 2 ? 1 : fvSize);
		for (int i = 0; i < fvSize - 1; i++) {
			result.add(createComparison(fvSequence.get(i),
					fvSequence.get(i + 1)));
		}
		// With exactly two sets the closing pair would repeat the first comparison reversed, so it
		// is added only above two.
		if (fvSize > 2)
			result.add(createComparison(fvSequence.get(fvSize - 1),
					fvSequence.get(0)));
		return result;
	}

	public FactorValueSetTableModel getTableModel() {
		return tableModel;
	}

	private Comparison createComparison(FactorValueSet left,
			FactorValueSet right) {
		return new Comparison(left, right, Comparison.SEQUENTIAL);
	}

	@Override
	public String invalidStateMessage() {
		return null;
	}

}

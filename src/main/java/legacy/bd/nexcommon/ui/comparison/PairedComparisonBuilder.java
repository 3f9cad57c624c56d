/*
 * Builds paired comparisons from two table models: the left starts with the given factor value
 * sets as experiments, and the right starts empty for baselines. getComparisons matches the two
 * lists row by row, so their order decides the pairs.
 */
package legacy.bd.nexcommon.ui.comparison;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexcommon.data.FactorValueSet;

public class PairedComparisonBuilder implements ComparisonBuilder 
{
	private FactorValueSetTableModel leftTableModel;
	private FactorValueSetTableModel rightTableModel;
	
	public PairedComparisonBuilder(List<FactorValueSet> setList)
	{
		// The list must be an ArrayList to pass this cast, and the model works on its own copy of
		// it.
		this.leftTableModel = new FactorValueSetTableModel((ArrayList<FactorValueSet>) setList, FactorValueSetTableModel.LEFT);
		this.rightTableModel = new FactorValueSetTableModel(new ArrayList<FactorValueSet>(), FactorValueSetTableModel.RIGHT);
	}
	
	public List<Comparison> getComparisons(List<FactorValueSet> fvsList) 
	{
		List<FactorValueSet> expValues = leftTableModel.getFVSets();
		List<FactorValueSet> baselineValues = rightTableModel.getFVSets();
		// Only as many pairs are built as the shorter list allows: experiments A, B, C with
		// baselines X, Y give A with X and B with Y, and C is left out. The argument is ignored.
		int minsz = Math.min(expValues.size(), baselineValues.size());
		ArrayList<Comparison> result = new ArrayList<Comparison>(minsz);
		for (int i = 0; i < minsz; i++)
		{
			Comparison comp = new Comparison(expValues.get(i), baselineValues.get(i),
					Comparison.PAIRED);
			result.add(comp);
		}
		
		return result;
	}
	
	public FactorValueSetTableModel getLeftTableModel()
	{
		return leftTableModel;
	}
	
	public FactorValueSetTableModel getRightTableModel()
	{
		return rightTableModel;
	}
	
	/**
	 * Returns null when both sides have rows; otherwise it names the first empty side, checking
	 * left first.
	 */
	public String invalidStateMessage()
	{
		String msg = null;
		if (leftTableModel.getRowCount() == 0) msg = "Left";
		else if (rightTableModel.getRowCount() == 0) msg = "Right";
		if (msg != null) msg+= " side table is empty.";
		
		return msg;
	}

}

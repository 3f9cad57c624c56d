/*
 * Builds custom comparisons from two table models: the left starts with all given factor value
 * sets as experiments, and the right starts empty and collects baselines. getComparisons pairs
 * each experiment separately with the whole baseline list, and invalidStateMessage reports when
 * either side is empty.
 */
package legacy.bd.nexcommon.ui.comparison;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexcommon.data.FactorValueSet;

/**
 * Comparison builder where each experiment FactorValueSet is compared
 * against a user-defined set of baseline FactorValueSets.
 * @see CustomComparisonBuilderUI
 */
public class CustomComparisonBuilder implements ComparisonBuilder 
{
	private FactorValueSetTableModel leftTableModel;
	private FactorValueSetTableModel rightTableModel;
		
	public CustomComparisonBuilder(List<FactorValueSet> setList)
	{
		// The list must be an ArrayList to pass this cast. The model clones it, so moving rows
		// does not alter the caller's list.
		this.leftTableModel = new FactorValueSetTableModel(
				(ArrayList<FactorValueSet>) setList, FactorValueSetTableModel.LEFT);
		this.rightTableModel = new FactorValueSetTableModel(new ArrayList<FactorValueSet>(),
				FactorValueSetTableModel.RIGHT);
	}
	
	/**
	 * The argument is ignored. With experiments A and B and baselines X and Y, this yields A
	 * against [X, Y] and B against [X, Y], and every comparison receives the right model's own
	 * list object.
	 */
	public List<Comparison> getComparisons(List<FactorValueSet> fvsList) 
	{
		List<FactorValueSet> expValuesValues = leftTableModel.getFVSets();
		List<FactorValueSet> baseLineValues = rightTableModel.getFVSets();
		int leftSz = expValuesValues.size();
            
		ArrayList<Comparison> result = new ArrayList<Comparison>(leftSz);
        
		for (FactorValueSet fvs : expValuesValues)
		{
			List<FactorValueSet> left = new ArrayList(1);
			left.add(fvs);
			Comparison comp = new Comparison(left, baseLineValues,
					Comparison.CUSTOM);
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
	 * left first, giving for example "Left side table is empty."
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

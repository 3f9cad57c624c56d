/*
 * Table model holding an ordered list of factor value sets in one column, with a header naming
 * which side it serves. The rows can be sorted by the sets' natural order, moved up or down as a
 * block, removed as an interval, or appended to. Each change fires a full data-change event, and
 * after a reordering it also calls setOrder(0, 0) on any registered sort listener.
 */
package legacy.bd.nexcommon.ui.comparison;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import legacy.bd.nexcommon.data.FactorValueSet;
import legacy.bd.ui.table.Sortable;

public class FactorValueSetTableModel extends AbstractTableModel 
	implements Sortable
	{
	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	
	private ArrayList<FactorValueSet> fvSequence;
	private Sortable.SortListener listener;
	private int side;
	
	public FactorValueSetTableModel(ArrayList<FactorValueSet> setList)
	{
		// The model works on a shallow copy, so reordering rows never changes the caller's list;
		// getFVSets then hands out this copy itself, not another copy.
		this.fvSequence = (ArrayList<FactorValueSet>) setList.clone();
	}
	
	public FactorValueSetTableModel(ArrayList<FactorValueSet> setList,
		int side)
	{
		this(setList);
		this.side = side;
	}
	
	public List<FactorValueSet> getFVSets()
	{
		return fvSequence;
	}
	
	public void setSortListener(Sortable.SortListener listener)
	{
		this.listener = listener;
	}
	
	public int getRowCount() 
	{
		return fvSequence.size();
	}

	public int getColumnCount() 
	{
		return 1;
	}

	public Object getValueAt(int rowIndex, int columnIndex) 
	{
		return fvSequence.get(rowIndex);
	}
	
	// used to manage table header
	public String getColumnName(int colIndex)
	{
		String title = "Value Sets";
		// A side other than LEFT or RIGHT, as set by the one-argument constructor, gives the plain
		// title.
		switch (side)
		{
			case LEFT:
				return title + ": Experiment";
			case RIGHT:
				return title + ": Baseline";
			default:
				return title;
		}
	}

	public int sort(int column, int direction)
	{
		// lists of 1 or 0 elements can't be sorted in either direction
		if (fvSequence.size() < 2) return 0;
		
		FactorValueSet[] fvsArray = fvSequence.toArray(
			new FactorValueSet[0]);
		// Sorting relies on the natural ordering of FactorValueSet, and a type that is not
		// Comparable throws ClassCastException here.
		Arrays.sort(fvsArray); 		
		
		fvSequence = new ArrayList<FactorValueSet>(fvsArray.length);
		// reversed order is built by inserting at the front
		for (FactorValueSet fvs : fvsArray)
		{
			// Direction 1 keeps ascending order. Any other value prepends each element, so sorted
			// A, B, C becomes C, B, A.
			if (direction == 1)
			{
				fvSequence.add(fvs);
			}
			else
			{
				fvSequence.add(0, fvs);
			}
		}
		
		return direction;
	}

	public void moveUp(int start, int end)
	{
		// Moves the row just above the block to just below it, so start must be above 0. For [a,
		// b, c, d] with start 1 and end 2, removing a leaves [b, c, d], and inserting at index 2
		// gives [b, c, a, d].
		FactorValueSet before = fvSequence.remove(start - 1);
		fvSequence.add(end, before);
		fireChanges(true);
	}
	
	public void moveDown(int start, int end)
	{
		// Mirrors moveUp, so end must be below the last row. For [a, b, c, d] with start 1 and end
		// 2, removing d and inserting it at 1 gives [a, d, b, c].
		FactorValueSet after = fvSequence.remove(end + 1);
		fvSequence.add(start, after);
		fireChanges(true);
	}
	
	private void fireChanges(boolean invalidate)
	{
		fireTableDataChanged();
		if (listener != null && invalidate)
		{
			listener.setOrder(0, 0);
		}
	}
	
	public List<FactorValueSet> pickInterval(int start, int end)
	{
		ArrayList<FactorValueSet> result = new ArrayList<FactorValueSet>(end - start + 1);
		for (int i = start; i <= end; i++)
		{
			// Always removes at start, since each removal shifts the next selected element into
			// that index; start 1 and end 3 removes the three elements that were at 1, 2 and 3.
			FactorValueSet elem = fvSequence.remove(start);
			result.add(elem);
		}
		
		// Removing a block leaves the remaining rows in their relative order, so the sort listener
		// is notified only once fewer than two rows remain.
		fireChanges(fvSequence.size() < 2);
		
		return result;
	}
	
	public void paste(List<FactorValueSet> toAdd)
	{
		for (FactorValueSet fvs : toAdd)
		{
			// Appended rows go to the end, which breaks any sort, so the listener is always
			// notified.
			fvSequence.add(fvs);
		}
		
		fireChanges(true);
	}
}

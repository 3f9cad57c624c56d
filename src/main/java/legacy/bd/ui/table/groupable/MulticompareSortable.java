/*
 * Abstract table model for sorting by several columns and by fields within a column, leaving three
 * sort entry points to subclasses. It holds the shared SortingState, a listener slot and a list of
 * descending column names, which is copied when set.
 */
package legacy.bd.ui.table.groupable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import legacy.bd.ui.table.Sortable;

public abstract class MulticompareSortable extends AbstractTableModel  implements Sortable {

    public final static String NOT_SUPPORTED = "Operation not supported";

	private MulticompareSortListener listner;
	protected SortingState state;
	private List<String> descendingCols;

	public abstract boolean sort(int column,int direction,Comparator c);
	public abstract boolean sort(int column,int direction,int field);
	public abstract boolean resort(int column,int direction,int field);

	public SortingState getSortingState() {
		return state;
	}


	public void setMultiCompareSortListener(MulticompareSortListener listener){
		this.listner =listener;
	}

	/**
	 * Returns the stored list itself, or a new empty list on each call while none is set.
	 */
	public List<String> getDescendingColumns() {
		return descendingCols!=null ? descendingCols : new ArrayList<String>();
	}

	protected void setDescendingColumns(List<String> cols) {
		descendingCols = new ArrayList<String>(cols);
	}

	public static interface MulticompareSortListener {
		void ordered(int sortedCol,Comparator comparator,int direction);
	}

}

/*
 * Wraps another TableModel and presents its rows in sorted order through an array of Row objects
 * that maps each view index to a model index. Sort requests add items to the inherited
 * SortingState and build a pending mapping, which becomes visible only when fireTableDataChanged
 * is called, so callers sort and then fire. Rows are compared through the wrapped model's
 * DirectComparator when the model implements it, and otherwise through comparators applied to cell
 * values, one sorting item after another. Any event from the wrapped model drops both mappings and
 * is forwarded to this model's listeners; the next modelIndex call rebuilds the current mapping
 * lazily.
 */
package legacy.bd.ui.table.groupable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import legacy.bd.ui.table.BatchUpdateableModel;
import legacy.bd.ui.table.Sortable;

public class GroupableWrapperSorter extends MulticompareSortable implements BatchUpdateableModel {

	TableModel tableModel;
	MulticompareSortListener listener;
    /**
     * Keyed by exact column class; getComparator checks this map before its built-in fallbacks.
     */
    private HashMap<Class,Comparator> columnComparators;
    /**
     * Current view-to-model mapping; null means it is rebuilt on the next modelIndex call.
     */
    private Row[] viewToModel;
    /**
     * Mapping built by sort or buildNewViewToModel but not yet shown; fireTableDataChanged
     * promotes it.
     */
    private Row[] newViewToModel;
    /**
     * Refreshed on every rebuild, and read by Row.compareTo to choose between direct and
     * value-based comparison.
     */
    private boolean dirComp;

    public GroupableWrapperSorter(TableModel model) {
        this.tableModel = model;
        state = new SortingState();
        columnComparators = new HashMap<Class,Comparator>();
        setDescendingColumns(new ArrayList<String>(0));
        tableModel.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                viewToModel = null;
                newViewToModel = null;
                // A HEADER_ROW first row signals a structure change, after which existing items
                // may name columns that are no longer valid, so the sort state is cleared.
                if (e.getFirstRow()==TableModelEvent.HEADER_ROW) {
                    state.clearSortingState();
                    viewToModel = null;
                }
                fireTableChanged(e);
            }
        });
    }


	/**
	 * Comparator-based sorting is not offered, so callers must use the field-based sort.
	 */
	public boolean sort(
		int column,
		int directoion,
		Comparator c) {
		throw new IllegalStateException ("Operation not supported");
	}

	/**
	 * Passes the item to SortingState.addSortingItem, which may append, update or remove it, then
	 * builds a pending mapping. Returns true even when the state rejected the item. The view order
	 * changes only on fireTableDataChanged.
	 */
	public boolean sort(int column,int direction,int field) {
		state.addSortingItem(column,direction,field);
		newViewToModel = getViewToModel();
		return true;
	}

	public boolean resort(
		int column,
		int direction,
		int field) {
		/* Remove previous comparators, and sort on a field itself. */
		state.clearSortingState();
		return sort(column, direction, field);
	}


    public void setMultiCompareSortListener(MulticompareSortListener listener) {
        this.listener = listener;
    }

	 public int sort(int column,int direction){
		throw new IllegalStateException ("Operation not supported");
	 }

	 public void setSortListener(Sortable.SortListener listener) {}


	/**
	 * Fails fast when the current mapping's length no longer matches the wrapped row count, for
	 * example when rows changed without an event reaching this sorter.
	 */
	public int getRowCount() {
		if (viewToModel!=null && tableModel.getRowCount()!=viewToModel.length) {
		     throw new IllegalStateException ("mod = "+tableModel.getRowCount() + " mapping = "+ viewToModel.length);
		}
		return tableModel.getRowCount();
	}


    public int getColumnCount() {
        return tableModel.getColumnCount();
    }

    public String getColumnName(int columnIndex) {
        return tableModel.getColumnName(columnIndex);
    }

    public Class<?> getColumnClass(int columnIndex) {
        return tableModel.getColumnClass(columnIndex);
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Cell access translates the view row through modelIndex, while columns pass through
        // unchanged.
        return tableModel.isCellEditable(modelIndex(rowIndex), columnIndex);
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
         return tableModel.getValueAt(modelIndex(rowIndex), columnIndex);
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        tableModel.setValueAt(aValue, modelIndex(rowIndex), columnIndex);
    }

    public void addTableModelListener(TableModelListener l) {
        super.addTableModelListener(l);
    }

    public void removeTableModelListener(TableModelListener l) {
        super.removeTableModelListener(l);
    }

	public void setColumnComparator(Class type,Comparator comparator) {
		if (comparator==null) {
			columnComparators.remove(type);
		}else{
			columnComparators.put(type,comparator);
		}
	}

    /**
     * Case-insensitive comparison of toString forms, used for columns whose class is not
     * Comparable.
     */
    protected static final Comparator LEXICAL_COMPARATOR =
        new Comparator() {
            public int compare(final Object o1, final Object o2) {
                return o1.toString().compareToIgnoreCase(o2.toString());
            }
        };
    /**
     * Treats null and empty strings alike as the smallest values: ("", null) gives 0 and (null,
     * "a") gives -1. Anything else is delegated to compareTo.
     */
    protected static final Comparator COMPARABLE_COMAPRATOR =
        new Comparator() {
            public int compare(final Object o1, final Object o2) {
                if (isNull(o1)) return isNull(o2)?0:-1;
                return isNull(o2)?1:((Comparable)o1).compareTo(o2);
            }
            private boolean isNull(Object obj) {
                    return obj == null || (obj instanceof String) && ((String)obj).length()==0;
            }
        };


	 /**
	  * Resolves by the column's declared class: a comparator registered for that exact class wins,
	  * then Comparable columns use COMPARABLE_COMAPRATOR, and all others use the lexical
	  * comparator.
	  */
	 protected Comparator getComparator(int column){
		Class columnType = tableModel.getColumnClass(column);
		Comparator comparator = columnComparators.get(columnType);
		if (comparator != null) {
			return comparator;
		}
		if (Comparable.class.isAssignableFrom(columnType)){
			return COMPARABLE_COMAPRATOR;
		}else{
			return LEXICAL_COMPARATOR;
		}
	 }


    /**
     * Builds one Row per model row in model order and sorts the rows only if any sorting item
     * exists. Arrays.sort on objects is stable, so rows that compare equal keep their model order.
     */
    private Row[] getViewToModel() {
        dirComp = DirectComparator.class.isAssignableFrom(tableModel.getClass());
        int tableModelRowCount = tableModel.getRowCount();
        Row[] tempNewViewToModel = new Row[tableModelRowCount];
        for (int row = 0; row < tableModelRowCount; row++) {
          tempNewViewToModel[row] = new Row(row);
        }
        if (state.isSorted()) {
          Arrays.sort(tempNewViewToModel);
        }
        return tempNewViewToModel;
    }

    /**
     * Lets batch callers prepare a pending mapping that the next fireTableDataChanged shows.
     */
    public void buildNewViewToModel() {
        newViewToModel = getViewToModel();
    }

    /**
     * The pending mapping is swapped in before notifying, so listeners read rows in the new order.
     */
    public void fireTableDataChanged() {
        if (newViewToModel!=null) {
            viewToModel = newViewToModel;
            newViewToModel = null;
        }
        super.fireTableDataChanged();
    }

    public int modelIndex(int viewIndex) {
        // Builds the mapping lazily; when items exist, the first access after a model event sorts
        // all rows. viewIndex must lie within the row count.
        if (viewToModel==null) viewToModel = getViewToModel();
        return viewToModel[viewIndex].modelIndex;
    }

    /**
     * Batch calls are forwarded only when the wrapped model supports batching, and do nothing
     * otherwise.
     */
    public void startBatch(boolean newStart) {
        if (BatchUpdateableModel.class.isAssignableFrom(tableModel.getClass())) {
            ((BatchUpdateableModel)tableModel).startBatch(newStart);
        }
    }
    public void completeBatch() {
        if (BatchUpdateableModel.class.isAssignableFrom(tableModel.getClass())) {
            ((BatchUpdateableModel)tableModel).completeBatch();
        }
    }

	/**
	 * Holds one model index; ordering reads the enclosing sorter's state, dirComp flag and wrapped
	 * model at compare time.
	 */
	private class Row implements Comparable {

	    private int modelIndex;

	    public Row(int index) {
	      this.modelIndex = index;
	    }

	    public int compareTo(Object o) {
	        if (dirComp) {
	            return directCompareTo(o);
	        }else{
	            return classicCompareTo(o);
	        }
	    }

	    /**
	     * Walks the items in priority order, and the first nonzero result decides, negated for
	     * direction -1. A null cell sorts below a non-null one. Field -1 compares whole cells with
	     * getComparator, and any other field uses the cell's own MultifieldValue comparator for
	     * that field. Example: with items (col 2, field -1, 1) and (col 3, field 0, -1) and equal
	     * col 2 values, the col 3 field 0 result decides with its sign flipped.
	     */
	    public int classicCompareTo(Object o) {
	      List<SortingState.SortingItem> items = state.getSortingItems();
	      int row1 = modelIndex;
	      int row2 = ((Row) o).modelIndex;

	        SortingState.SortingItem item;

	        for (int i = 0; i < items.size(); i++) {
	        item = items.get(i);

	        int column = item.column;
	        int field = item.field;
	        Object o1 = tableModel.getValueAt(row1, column);
	        Object o2 = tableModel.getValueAt(row2, column);
	        int comparison = 0;

	            if (o1 == null && o2 == null)
	            comparison = 0;
	          else if (o1 == null)
	            comparison = -1;
	          else if (o2 == null)
	            comparison = 1;
	          else if (field==-1) {
	              comparison = getComparator(column).compare(o1, o2);
	           }else{
	              comparison = ((MultifieldValue)o1).comparator(field).compare((MultifieldValue)o1,(MultifieldValue)o2);
	           }

	          if (comparison != 0) {
	            return item.direction == -1 ? -comparison : comparison;
	          }
	        }
	        return 0;
	      }


	    /**
	     * The same priority walk, except that the wrapped model compares the two model rows
	     * itself, so cell values are never fetched here.
	     */
	    public int directCompareTo(Object o) {
	        List<SortingState.SortingItem> items = state.getSortingItems();
	        int row1 = modelIndex;
	        int row2 = ((Row)o).modelIndex;

	          SortingState.SortingItem item;

	          for (int i=0; i<items.size(); i++) {
	              item = items.get(i);

	              int column = item.column;
	              int field = item.field;
	              int comparison = ((DirectComparator)tableModel).compare(column, field, row1, row2);
	              if (comparison != 0) {
	                  return item.direction==-1 ? -comparison : comparison;
	              }
	          }
	          return 0;
	      }

	}

}

/*
 * Ordered list of at most six sorting items, each holding a column, a field and a direction, with
 * earlier items taking precedence. Only the last item can have its direction changed or be
 * removed. nextState steps a direction through a three-state cycle.
 */
package legacy.bd.ui.table.groupable;

import java.util.ArrayList;
import java.util.List;

public class SortingState {

	private final static int MAX_ORDERS = 6;

	static class SortingItem {
		int column;
		int field;
		int direction;
        int place;

		private SortingItem (int column,int field,int direction){
			this.column = column;
			this.field = field;
			this.direction = direction;
		}
	}


	/** Collection of the SortingItems, first item has the highest sorting rule */
	private ArrayList<SortingItem> orders = new ArrayList<SortingItem>(MAX_ORDERS);

	boolean isSorted(){
		return orders.size()>0;
	}

	List<SortingItem> getSortingItems(){
	   return orders;
	}

	/**
	 * Cycles 0 to 1 to -1 to 0 normally, or 0 to -1 to 1 to 0 when sortDescending is set. Any
	 * other direction throws.
	 */
	public int nextState(int direction,boolean sortDescending){
		switch (direction){
		   case -1 : return sortDescending ? 1 : 0 ;
		   case 0 : return sortDescending ? -1 : 1 ;
		   case 1 : return sortDescending ? 0 : -1 ;
		   default : throw new IllegalArgumentException ("direction="+direction);
		}
	}

	/**
	 * Linear search on column and field; as a side effect it records the found position in place.
	 */
	SortingItem getSortingItem(int col,int field) {
		for (int i=0; i<orders.size(); i++){
			SortingItem item = orders.get(i);
			if (item.column == col && item.field==field) {
                item.place = i; 
                return item;
			}
		}
		return null;
	}

	public int getSortingDirection(int column,int field){
		SortingItem item = getSortingItem(column,field);
		if (item != null) {
			return item.direction;
		}else{
			return 0;
		}
	}

	/**
	 * A new pair is appended only while fewer than six items exist and the direction is nonzero.
	 * An existing pair changes only if it is the last item: direction 0 removes it, and any other
	 * direction replaces its direction. With items (A, B), a call for A returns false, and a call
	 * for B with 0 leaves (A).
	 */
	public boolean addSortingItem(int column,int direction,int field){
		SortingItem existingItem = getSortingItem(column,field);
		if (existingItem == null) {
			if (orders.size() < MAX_ORDERS && direction != 0) {
				orders.add(new SortingItem (column,field,direction));
				return true;
			}else{
				return false;
			}
		}

		SortingItem topItem = orders.get(orders.size()-1);
		if (topItem.column!=column||topItem.field!=field) {
			return false;
		}

		if (direction==0) {
			orders.remove(orders.size()-1);
		}else{
			topItem.direction=direction;
			return true;
		}
		return true;
	}



    /**
     * Mirrors the acceptance rule of addSortingItem, except that direction is ignored.
     */
    public boolean canSort(int column,int direction,int field){
        SortingItem item = getSortingItem(column,field);
        if (item == null) {
            return orders.size() < MAX_ORDERS;
        }
        SortingItem topItem = orders.get(orders.size()-1);
        return topItem.column==column  && topItem.field==field;
    }


	/**
	 * Returns whether any item was removed.
	 */
	public boolean clearSortingState(){
		boolean notEmpty = orders.size()>0;
		if (notEmpty) {
			orders.clear();
		}
		return notEmpty;
	}

}

package legacy.bd.ui.table;

/**
 * A table model that sorts its own rows when its header is clicked.
 */
public interface Sortable {

    /**
     * Sorts by the column in the direction (1 ascending, -1 descending, 0 unsorted) and returns
     * the direction now in force.
     */
    int sort(int column, int direction);

    void setSortListener(SortListener listener);

    /**
     * Told by the model when its order changes without a header click, e.g. rows moved by hand.
     */
    interface SortListener {
        /**
         * column is a model index. direction takes the same values as sort, with 0 meaning no
         * column is sorted.
         */
        void setOrder(int column, int direction);
    }
}

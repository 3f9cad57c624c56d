/*
 * Declares a comparison of two model rows by column and field, returning a signed int.
 */
package legacy.bd.ui.table.groupable;

public interface DirectComparator {
    int compare(int column, int field, int row1, int row2);
}

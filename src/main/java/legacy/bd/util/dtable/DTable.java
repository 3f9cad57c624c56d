/*
 * Holds a list of named columns and addresses cells by row number plus column index or name, using
 * a name-to-index map built once in the constructor. Each read or write goes to the chosen
 * column's typed accessor, and DRow offers the same calls fixed to one row. Sub-tables made from
 * row indices or row ranges wrap every column in an IndexedCol or IntervalCol view, so they share
 * data with this table, while extend reuses the same column objects.
 */
package legacy.bd.util.dtable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.util.IntList;

public class DTable {
    private List<DCol> columns;
    /**
     * Column name to position in columns; with duplicate names the later column wins, since put
     * overwrites.
     */
    private Map<String, Integer> colInds;

    public DTable(DCol... cols) {
	this(Arrays.asList(cols));
    }

    public DTable(List<DCol> cols) {
	// Copies the list so later changes to the caller's list don't change this table; the column
	// objects themselves are shared.
	columns = new ArrayList<>(cols);
	colInds = new HashMap<>();
	for ( int i = 0; i < columns.size(); i++ )
	    colInds.put(columns.get(i).colName(), i);
    }

    /**
     * Only the first column is asked, so a table with no columns throws here.
     */
    public int rows() { return columns.get(0).rows(); }

    public int cols() { return columns.size(); }

    public String colName(int col) {
	return columns.get(col).colName();
    }
    
    public DRow row(int row) { return new DRow(this, row); }

    public DCol col(int col) { return columns.get(col); }

    public DCol col(String colName) {
	Integer ind = colInd(colName);
	if ( ind == null )
	    return null;
	else
	    return columns.get(ind);
    }

    public Integer colInd(String colName) {
	return colInds.get(colName);
    }

    public void lock() {
    	for (DCol col : columns)
    		col.lock();
    }

//
// Integer data.
//

    public int intValue(int row, int col) {
	return columns.get(col).intValue(row);
    }

    /**
     * An unknown name makes col return null, so this and the other name-based accessors throw
     * NullPointerException.
     */
    public int intValue(int row, String colName) {
	return col(colName).intValue(row);
    }

    public void set(int row, int col, int val) {
	columns.get(col).set(row, val);
    }

    public void set(int row, String col, int val) {
	col(col).set(row, val);
    }

//
// Float data.
//

    public float floatValue(int row, int col) {
	return columns.get(col).floatValue(row);
    }

    public float floatValue(int row, String colName) {
	return col(colName).floatValue(row);
    }

    public void set(int row, int col, float val) {
	columns.get(col).set(row, val);
    }

    public void set(int row, String col, float val) {
	col(col).set(row, val);
    }

//
// Double data.
//

    public double doubleValue(int row, int col) {
	return columns.get(col).doubleValue(row);
    }

    public double doubleValue(int row, String colName) {
	return col(colName).doubleValue(row);
    }

    public void set(int row, int col, double val) {
	columns.get(col).set(row, val);
    }

    public void set(int row, String col, double val) {
	col(col).set(row, val);
    }
    
//
// String data.
//

    public String stringValue(int row, int col) {
    	return columns.get(col).stringValue(row);
    }

    public String stringValue(int row, String colName) {
    	return col(colName).stringValue(row);
    }

    public void set(int row, int col, String val) {
    	columns.get(col).set(row, val);
    }

    public void set(int row, String col, String val) {
    	col(col).set(row, val);
    }
    
//
// Object data.
//

    public Object value(int row, int col) {
    	return columns.get(col).value(row);
    }

    public Object value(int row, String colName) {
    	return col(colName).value(row);
    }

    public void set(int row, int col, Object val) {
    	columns.get(col).set(row, val);
    }

    public void set(int row, String col, Object val) {
    	col(col).set(row, val);
    }

    public DTable subTable(int[] inds) {
    	// Each column becomes a view over the rows listed in inds, in that order; indices may
    	// repeat or be reordered.
    	List<DCol> newcols = IndexedCol.select(columns, inds);
    	return new DTable(newcols);
    }
    
    public DTable extend(DCol... cols) {
    	// The new table shares this table's column objects and appends the given ones; their row
    	// counts are not checked against this table's.
    	ArrayList<DCol> newcols = new ArrayList<>();
    	newcols.addAll(columns);
    	newcols.addAll(Arrays.asList(cols));
    	return new DTable(newcols);
    }

    public DRow addRow() {
    	// The new row's index is the count before growing, e.g. 5 rows gives index 5 and then 6
    	// rows; each column appends its own default (NaN, 0 or null), and view columns throw
    	// instead.
    	int ind = rows();
    	for (DCol col : columns)
    		col.add();
    	return new DRow(this, ind);
    }

    public DRow lastRow() {
    	// On an empty table this asks for row -1, and DRow doesn't check it, so the failure comes
    	// on first access.
    	return row(rows()-1);
    }

    /**
     * Result shares a backing store with original table.
     *
     */

    public DTable subTable(int start, int end) {
    	// Each column becomes an IntervalCol over rows start (inclusive) to end (exclusive); that
    	// constructor rejects ranges that don't fit the column.
    	List<DCol> newcols = new ArrayList<>();
    	for (DCol col : columns)
    		newcols.add(new IntervalCol(start, end, col));
    	return new DTable(newcols);
    }

    /**
     * Result shares its backing store with the original.
     */
    public List<DTable> subTables(int[] boundaries) {
    	return subTables(new IntList(boundaries));
    }

    /**
     * Result shares its backing store with the original.
     */
    public List<DTable> subTables(IntList boundaries) {
    	// Boundaries are consecutive cut points: n points give n-1 tables, e.g. {0,3,7} yields
    	// rows 0-2 and rows 3-6. No points gives an empty list; a single point can't form a range
    	// and is rejected.
    	if ( boundaries.size() == 0 )
    		return new ArrayList<>(0);
    	else if ( boundaries.size() == 1 )
    		throw new IllegalArgumentException();
    	else {
    		ArrayList<DTable> result = new ArrayList<>(boundaries.size()-1);
    		for (int i = 1; i < boundaries.size(); i++)
    			result.add(subTable(boundaries.get(i-1), boundaries.get(i)));
    		return result;
    	}
    }
    
    public void trimToSize() {
        for (DCol col : columns)
            col.trimToSize();
    }
}

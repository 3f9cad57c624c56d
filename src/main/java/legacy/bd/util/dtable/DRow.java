/*
 * Acts as a cursor onto one row of a DTable: it holds only the table and a row number and forwards
 * each read or write, by column index or by column name, to the table with that row filled in.
 * Nothing is copied, so reads always see the table's current contents, and the row number is not
 * checked when the cursor is made.
 */
package legacy.bd.util.dtable;

public class DRow {
    private final DTable table;
    private final int row;

    public DRow(DTable t, int r) {
        table = t;
        row = r;
    }

    public int row() { return row; }

    public int cols() { return table.cols(); }

    public String colName(int col) {
	return table.colName(col);
    }

//
// Integer data.
//

    public int intValue(int col) {
	return table.intValue(row, col);
    }

    /**
     * Name lookup goes through the table's map; for an unknown name the table's col returns null,
     * so this and the other name-based calls fail with a NullPointerException.
     */
    public int intValue(String col) {
	return table.intValue(row, col);
    }

    public void set(int col, int val) {
	table.set(row, col, val);
    }

    public void set(String col, int val) {
	table.set(row, col, val);
    }

//
// Float data.
//

    public float floatValue(int col) {
	return table.floatValue(row, col);
    }

    public float floatValue(String col) {
	return table.floatValue(row, col);
    }

    public void set(int col, float val) {
	table.set(row, col, val);
    }

    public void set(String col, float val) {
	table.set(row, col, val);
    }

//
// Double data.
//

    public double doubleValue(int col) {
	return table.doubleValue(row, col);
    }

    public double doubleValue(String col) {
	return table.doubleValue(row, col);
    }

    public void set(int col, double val) {
	table.set(row, col, val);
    }

    public void set(String col, double val) {
	table.set(row, col, val);
    }
    
//
// String access.
//
    
    public String stringValue(int col) {
    	return table.stringValue(row, col);
    }
    
    public String stringValue(String col) {
    	return table.stringValue(row, col);
    }
    
    public void set(int col, String val) {
    	table.set(row, col, val);
    }

    public void set(String col, String val) {
    	table.set(row, col, val);
    }
    
//
// Object access.
//
    
    public Object value(int col) {
    	return table.value(row, col);
    }
    
    public Object value(String col) {
    	return table.value(row, col);
    }
    
    public void set(int col, Object val) {
    	table.set(row, col, val);
    }

    public void set(String col, Object val) {
    	table.set(row, col, val);
    }
}

/*
 * Keeps a named column as text in an ArrayList: numbers written in are stored in their Java
 * toString spelling and numeric reads parse the text back, with null or unparseable entries
 * reading as 0 for int and NaN for float and double. Locking swaps in an unmodifiable view of the
 * same list, after which sets and adds throw.
 */
package legacy.bd.util.dtable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StringCol implements DCol {
    private String name;
    /**
     * The backing list, kept so trimToSize still reaches it once vals is only a view.
     */
    private ArrayList<String> underlying;
    private List<String> vals;
    private boolean locked = false;

    public StringCol(String colName) {
	name = colName;
	underlying = new ArrayList<>();
	vals = underlying;
    }

    public int rows() { return vals.size(); }

    public String colName() { return name; }

    @Override
    public int intValue(int row) {
        try {
            // A value written as a double, e.g. "3.0", fails Integer.parseInt and reads back as 0,
            // not 3.
            return Integer.parseInt(vals.get(row));
        }
        catch (NumberFormatException nfe) {
            return 0;
        }
        catch (NullPointerException npe) {
            return 0;
        }
    }

    @Override
    public void set(int row, int val) {
        vals.set(row, Integer.toString(val));
    }

    @Override
    public float floatValue(int row) {
        try {
            return Float.parseFloat(vals.get(row));
        }
        catch (NumberFormatException nfe) {
            return Float.NaN;
        }
        catch (NullPointerException npe) {
            return Float.NaN;
        }
    }

    @Override
    public void set(int row, float val) {
        vals.set(row, Float.toString(val));
    }

    @Override
    public double doubleValue(int row) {
        try {
            return Double.parseDouble(vals.get(row));
        }
        catch (NumberFormatException nfe) {
            return Double.NaN;
        }
        catch (NullPointerException npe) {
            return Double.NaN;
        }
    }

    @Override
    public void set(int row, double val) {
        vals.set(row, Double.toString(val));
    }

    @Override
    public String stringValue(int row) {
    	return vals.get(row);
    }

    @Override
    public void set(int row, String val) {
    	vals.set(row, val);
    }

    @Override
    public Object value(int row) {
        return vals.get(row);
    }

    @Override
    public void set(int row, Object val) {
        // Other objects are stored via toString; null stays null rather than the text "null".
        if (val == null)
            vals.set(row, null);
        else
            vals.set(row, val.toString());
    }

    @Override
    public void lock() {
    	// The flag keeps a second lock from wrapping the view again.
    	if (!locked) {
	    locked = true;
	    vals = Collections.unmodifiableList(vals);
	}
    }

    @Override
    public void add() {
    	// New rows start as null, which the numeric readers turn into 0 or NaN.
    	vals.add(null);
    }

    @Override
    public void trimToSize() {
    	// Goes to the ArrayList, which is still reachable after lock replaced vals with a view.
    	underlying.trimToSize();
    }

    @Override
    public Class actualType() {
        return String.class;
    }
}

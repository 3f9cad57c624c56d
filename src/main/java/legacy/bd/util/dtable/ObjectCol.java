/*
 * Keeps a named column of arbitrary objects in an ArrayList and coerces on read: Numbers convert
 * directly, Strings are parsed, and anything else yields a default. Writes store the value, boxed
 * if primitive, with no conversion. After lock the list is reached only through an unmodifiable
 * view, so sets and adds then throw.
 */
package legacy.bd.util.dtable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ObjectCol implements DCol {
	
    private String name;
    /**
     * The backing ArrayList, kept so trimToSize still reaches it after vals is replaced by a view.
     */
    private ArrayList<Object> underlying;
    /**
     * The handle every access uses: the ArrayList itself until lock, then an unmodifiable view
     * over it.
     */
    private List<Object> vals;
    private boolean locked = false;

    public ObjectCol(String colName) {
	name = colName;
	underlying = new ArrayList<>();
	vals = underlying;
    }

    public int rows() { return vals.size(); }

    public String colName() { return name; }

    @Override
    public int intValue(int row) {
        Object obj = vals.get(row);
        // A null, non-numeric or unparseable entry reads as 0 here but as NaN from the float and
        // double readers.
        if (obj instanceof Number)
            return ((Number)obj).intValue();
        else if (obj instanceof String) {
            try {
                return Integer.parseInt((String)obj);
            }
            catch (NumberFormatException nfe) {
                return 0;
            }
        }
        else
            return 0;
    }

    @Override
    public void set(int row, int val) {
        // Stored boxed as an Integer, so value() later returns an Integer, not the column's other
        // numeric types.
        vals.set(row, val);
    }

    @Override
    public float floatValue(int row) {
        Object obj = vals.get(row);
        if (obj instanceof Number)
            return ((Number)obj).floatValue();
        else if (obj instanceof String) {
            try {
                return Float.parseFloat((String)obj);
            }
            catch (NumberFormatException nfe) {
                return Float.NaN;
            }
        }
        else
            return Float.NaN;
    }

    @Override
    public void set(int row, float val) {
        vals.set(row, val);
    }

    @Override
    public double doubleValue(int row) {
        Object obj = vals.get(row);
        if (obj instanceof Number)
            return ((Number)obj).doubleValue();
        else if (obj instanceof String) {
            try {
                return Double.parseDouble((String)obj);
            }
            catch (NumberFormatException nfe) {
                return Double.NaN;
            }
        }
        else
            return Double.NaN;
    }

    @Override
    public void set(int row, double val) {
        vals.set(row, val);
    }

    @Override
    public String stringValue(int row) {
    	Object obj = vals.get(row);
    	// A null entry stays null rather than becoming the text "null".
    	if (obj == null)
            return null;
    	else
            return obj.toString();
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
        vals.set(row, val);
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
    	// Trims the ArrayList directly, since the view installed by lock has no trimToSize.
    	underlying.trimToSize();
    }

    @Override
    public Class actualType() {
        return Object.class;
    }
}

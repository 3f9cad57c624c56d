/*
 * Stores a named column of doubles in a DoubleList and converts on every typed access: int and
 * float writes are widened, int and float reads are casts, and text or other objects are parsed.
 * Unparseable or null input is stored as NaN, which is also the value of each newly added row.
 */
package legacy.bd.util.dtable;

import legacy.bd.util.DoubleList;

public class DoubleCol implements DCol {
    private String name;
    private DoubleList vals;

    public DoubleCol(String colName) {
	name = colName;
	vals = new DoubleList();
    }

    public DoubleCol(String colName, double[] vs) {
        name = colName;
        vals = new DoubleList(vs);
    }

    public int rows() { return vals.size(); }

    public String colName() { return name; }

    @Override
    public int intValue(int row) {
        // The cast truncates toward zero: 2.9 gives 2, -2.9 gives -2, and NaN gives 0.
        return (int)vals.getDouble(row);
    }

    @Override
    public void set(int row, int val) {
        vals.set(row, val);
    }

    @Override
    public float floatValue(int row) {
        return (float)vals.getDouble(row);
    }

    @Override
    public void set(int row, float val) {
        vals.set(row, val);
    }

    @Override
    public double doubleValue(int row) {
        return vals.getDouble(row);
    }

    @Override
    public void set(int row, double val) {
        vals.set(row, val);
    }

    @Override
    public String stringValue(int row) {
        // Uses Double.toString spelling, so a whole number keeps its fraction, e.g. 3.0, and a
        // missing value reads as "NaN".
        return Double.toString(vals.getDouble(row));
    }

    @Override
    public void set(int row, String val) {
        // parseDouble throws NullPointerException for null and NumberFormatException for bad text;
        // both store NaN instead of failing.
        try {
            double v = Double.parseDouble(val);
            vals.set(row, v);
        }
        catch (NumberFormatException nfe) {
            vals.set(row, Double.NaN);
        }
        catch (NullPointerException npe) {
            vals.set(row, Double.NaN);
        }
    }

    @Override
    public Object value(int row) {
        return vals.get(row);
    }

    @Override
    public void set(int row, Object val) {
        // Numbers convert through doubleValue; any other non-null object goes through its toString
        // and the String setter, so unparseable text ends up as NaN.
        if (val instanceof Number)
            vals.set(row, ((Number)val).doubleValue());
        else if (val == null)
            vals.set(row, Double.NaN);
        else
            set(row, val.toString());
    }

    @Override
    public void lock() {
        vals.lock();
    }

    @Override
    public void add() {
        // A new row starts as NaN, the same marker used for unparseable input.
        vals.add(Double.NaN);
    }

    public void add(double v) {
        vals.add(v);
    }

    @Override
    public void trimToSize() {
        vals.trimToSize();
    }

    @Override
    public Class actualType() {
        return double.class;
    }
}

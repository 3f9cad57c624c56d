/*
 * Stores a named column of floats in a FloatList, converting on every typed access: double writes
 * are narrowed, int reads truncate, and text or other objects are parsed. Missing or unparseable
 * input is stored as NaN, which is also the value of each newly added row.
 */
package legacy.bd.util.dtable;

import legacy.bd.util.FloatList;

public class FloatCol implements DCol {
    private String name;
    private FloatList vals;

    public FloatCol(String colName) {
	name = colName;
	vals = new FloatList();
    }

    public FloatCol(String colName, float[] vs) {
        name = colName;
        vals = new FloatList(vs);
    }

    public int rows() { return vals.size(); }

    public String colName() { return name; }

    @Override
    public int intValue(int row) {
        return (int)vals.getFloat(row);
    }

    @Override
    public void set(int row, int val) {
        // Widening int to float loses precision above 2^24: 16777217 is stored as 16777216.
        vals.set(row, val);
    }

    @Override
    public float floatValue(int row) {
        return vals.getFloat(row);
    }

    @Override
    public void set(int row, float val) {
        vals.set(row, val);
    }

    @Override
    public double doubleValue(int row) {
        // Widening to double shows the float's binary value: 0.1f reads back as
        // 0.10000000149011612.
        return vals.getFloat(row);
    }

    @Override
    public void set(int row, double val) {
        // Narrowing rounds to the nearest float; doubles beyond Float.MAX_VALUE become infinity.
        vals.set(row, (float)val);
    }

    @Override
    public String stringValue(int row) {
        return Float.toString(vals.getFloat(row));
    }

    @Override
    public void set(int row, String val) {
        try {
            float v = Float.parseFloat(val);
            vals.set(row, v);
        }
        catch (NumberFormatException nfe) {
            vals.set(row, Float.NaN);
        }
        catch (NullPointerException npe) {
            vals.set(row, Float.NaN);
        }
    }

    @Override
    public Object value(int row) {
        return vals.get(row);
    }

    @Override
    public void set(int row, Object val) {
        // Numbers convert through floatValue; null becomes NaN and any other object is parsed from
        // its toString.
        if (val instanceof Number)
            vals.set(row, ((Number)val).floatValue());
        else if (val == null)
            vals.set(row, Float.NaN);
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
        vals.add(Float.NaN);
    }

    @Override
    public void trimToSize() {
        vals.trimToSize();
    }

    @Override
    public Class actualType() {
        return float.class;
    }
}

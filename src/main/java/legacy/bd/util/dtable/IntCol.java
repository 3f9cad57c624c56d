/*
 * Stores a named column of ints in an IntList; float and double writes are cast, text is parsed
 * with Integer.parseInt, and unparseable or null input is stored as 0, which is also the value of
 * each added row. Since 0 marks both a real zero and a missing value, the two can't be told apart
 * afterwards.
 */
package legacy.bd.util.dtable;

import legacy.bd.util.IntList;

public class IntCol implements DCol {
    private String name;
    private IntList vals;

    public IntCol(String colName) {
	name = colName;
	vals = new IntList();
    }

    public IntCol(String colName, int[] vs) {
        name = colName;
        vals = new IntList(vs);
    }

    public int rows() { return vals.size(); }

    public String colName() { return name; }

    @Override
    public int intValue(int row) {
        return vals.getInt(row);
    }

    @Override
    public void set(int row, int val) {
        vals.set(row, val);
    }

    @Override
    public float floatValue(int row) {
        return vals.getInt(row);
    }

    @Override
    public void set(int row, float val) {
        // The cast truncates toward zero and saturates: 2.7f gives 2, NaN gives 0, 1e10f gives
        // Integer.MAX_VALUE.
        vals.set(row, (int)val);
    }

    @Override
    public double doubleValue(int row) {
        return vals.getInt(row);
    }

    @Override
    public void set(int row, double val) {
        vals.set(row, (int)val);
    }

    @Override
    public String stringValue(int row) {
        return Integer.toString(vals.getInt(row));
    }

    @Override
    public void set(int row, String val) {
        try {
            // parseInt takes only an optional sign and digits, so "3.0" or " 3" fail and store 0.
            int v = Integer.parseInt(val);
            vals.set(row, v);
        }
        catch (NumberFormatException nfe) {
            vals.set(row, 0);
        }
        catch (NullPointerException npe) {
            vals.set(row, 0);
        }
    }

    @Override
    public Object value(int row) {
        return vals.get(row);
    }

    @Override
    public void set(int row, Object val) {
        // Number.intValue can truncate or wrap: a Long of 2^32+1 stores 1.
        if (val instanceof Number)
            vals.set(row, ((Number)val).intValue());
        else if (val == null)
            vals.set(row, 0);
        else
            set(row, val.toString());
    }

    @Override
    public void lock() {
        vals.lock();
    }

    @Override
    public void add() {
        // A new row starts as 0, the same value used for unparseable or null input.
        vals.add(0);
    }

    public void add(int v) {
        vals.add(v);
    }

    @Override
    public void trimToSize() {
        vals.trimToSize();
    }

    @Override
    public Class actualType() {
        return int.class;
    }
}

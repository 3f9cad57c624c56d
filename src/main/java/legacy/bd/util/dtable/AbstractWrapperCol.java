/*
 * Presents a view over another column: each typed read and write is forwarded to the wrapped
 * column after the subclass maps the view's row number through underlyingInd, so writes through
 * the view change the wrapped data. Subclasses supply that mapping and the view's own row count;
 * name, locking, trimming and the reported type come straight from the wrapped column, and
 * appending rows is refused.
 */
package legacy.bd.util.dtable;

public abstract class AbstractWrapperCol implements DCol {
    /**
     * The column every call is forwarded to; IndexedCol and IntervalCol set this to the base
     * column when they wrap a view of their own class, so only one hop is made.
     */
    protected final DCol underlying;

    public AbstractWrapperCol(DCol col) {
        underlying = col;
    }

    /**
     * Maps a row of this view to a row of the wrapped column; range checks are left to the
     * subclass's mapping and to the wrapped column.
     */
    protected abstract int underlyingInd(int row);

    public abstract int rows();

    @Override
    public String colName() {
        return underlying.colName();
    }

    @Override
    public int intValue(int row) {
        return underlying.intValue(underlyingInd(row));
    }

    @Override
    public void set(int row, int val) {
        underlying.set(underlyingInd(row), val);
    }

    @Override
    public float floatValue(int row) {
        return underlying.floatValue(underlyingInd(row));
    }

    @Override
    public void set(int row, float val) {
        underlying.set(underlyingInd(row), val);
    }

    @Override
    public double doubleValue(int row) {
        return underlying.doubleValue(underlyingInd(row));
    }

    @Override
    public void set(int row, double val) {
        underlying.set(underlyingInd(row), val);
    }

    @Override
    public String stringValue(int row) {
        return underlying.stringValue(underlyingInd(row));
    }

    @Override
    public void set(int row, String val) {
        underlying.set(underlyingInd(row), val);
    }

    @Override
    public Object value(int row) {
        return underlying.value(underlyingInd(row));
    }

    @Override
    public void set(int row, Object val) {
        underlying.set(underlyingInd(row), val);
    }

    @Override
    public void lock() {
        underlying.lock();
    }

    @Override
    public void trimToSize() {
        underlying.trimToSize();
    }

    @Override
    public void add() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Class actualType() {
        return underlying.actualType();
    }
}

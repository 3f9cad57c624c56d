/*
 * Views a contiguous range of another column, mapping row i to start+i; nesting a range in a range
 * adds the starts, so every view wraps the base column directly.
 */
package legacy.bd.util.dtable;

public class IntervalCol extends AbstractWrapperCol {
    private int start;
    private int size;
    
    public IntervalCol(int start, int end, DCol col) {
    	this(start, end, col, col.getClass() == IntervalCol.class);
    }

    private IntervalCol(int startInd, int endInd, DCol col, boolean alreadyInterval) {
	super(alreadyInterval ? ((IntervalCol)col).underlying : col);
	// Checked against the column passed in, so a nested range must fit the outer range: on a
	// 10-row interval, end 11 is rejected.
	if (startInd < 0 || endInd < startInd || endInd > col.rows())
            throw new IllegalArgumentException();
	if (alreadyInterval) {
	    IntervalCol icol = (IntervalCol)col;
	    start = icol.start + startInd;
	} else
	    start = startInd;
	size = endInd - startInd;
    }

    protected int underlyingInd(int ind) {
    	return ind + start;
    }

    @Override
    public int rows() {
    	return size;
    }
}

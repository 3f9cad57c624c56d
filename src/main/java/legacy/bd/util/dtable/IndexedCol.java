/*
 * Presents a column as a chosen list of rows of another column, in any order and with repeats, by
 * mapping row i to inds[i]. Wrapping an IndexedCol again composes the two index arrays, so reads
 * always reach the base column in one hop.
 */
package legacy.bd.util.dtable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IndexedCol extends AbstractWrapperCol {
    private final int[] inds;
    
    static public List<DCol> select(List<DCol> columns, int[] inds) {
	// Keyed by array identity: columns that shared one index array get one composed array, built
	// for the first such column and reused for the rest.
	HashMap<int[], int[]> remappings = new HashMap<>();
	ArrayList<DCol> result = new ArrayList<>(columns.size());
	for (DCol col : columns) {
	    // Exact class test, so only IndexedCol itself is flattened and any other column, subclass
	    // or not, is wrapped as is.
	    if (col.getClass() == IndexedCol.class) {
		IndexedCol ic = (IndexedCol)col;
		int[] remap = remappings.get(ic.inds);
		IndexedCol newcol;
		if (remap == null) {
		    newcol = new IndexedCol(inds, ic, true);
		    remappings.put(ic.inds, newcol.inds);
		}
		else
		    newcol = new IndexedCol(remap, ic.underlying, false);
		result.add(newcol);
	    }
	    else
		result.add(new IndexedCol(inds, col, false));
	}
	return result;
    }

    public IndexedCol(int[] rows, DCol col) {
    	this(rows, col, col.getClass() == IndexedCol.class);
    }

    private IndexedCol(int[] rows, DCol col, boolean alreadyIndexed) {
	super(alreadyIndexed ? ((IndexedCol)col).underlying : col);
    	if (alreadyIndexed) {
    		IndexedCol u = (IndexedCol)col;
    		inds = new int[rows.length];
    		for (int i = 0; i < rows.length; i++)
    			inds[i] = u.inds[rows[i]];
    	} else
    		inds = rows;
    }

    @Override
    public int rows() {
    	return inds.length;
    }

    @Override
    protected int underlyingInd(int ind) {
	return inds[ind];
    }
}

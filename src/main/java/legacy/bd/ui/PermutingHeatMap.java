/*
 * Presents a reordered or filtered view of another HeatMap. Each top-level row and column index is
 * translated through an optional int mapping before the call is delegated to the underlying map,
 * and a null mapping means identity. Changes from the underlying map and calls to setRows or
 * setColumns are both rebroadcast to this view's listeners, as events whose source is this view.
 * The underlyingToTopLevel methods go the other way, turning a set of underlying indices into the
 * view positions that show them.
 */
package legacy.bd.ui;

import java.awt.Color;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.util.IndexedList;

public class PermutingHeatMap<R,C> implements HeatMap<R,C> {
    private int[] columnMapping;
    private int[] rowMapping;
    private HeatMap<R,C> underlying;

    /**
     * A HashSet, so adding the same listener twice registers it once, and the order of
     * notification is unspecified.
     */
    HashSet<ChangeListener> listeners = new HashSet<ChangeListener>();

    public PermutingHeatMap(HeatMap<R,C> hm) {
        underlying = hm;
        underlying.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                broadcast();
            }
        });
    }
    /**
     * Each integer is the index into the underlying list of rows.  Row r
     * in this heat map is now equivalent to underlying row rs[r].
     */
    public void setRows(int[] rs) {
        // The array is stored, not copied, so later changes to the caller's array are seen by this
        // view. rs may omit or repeat underlying rows, and rows() becomes rs.length.
        rowMapping = rs;
        broadcast();
    }
    public void setColumns(int[] cols) {
        columnMapping = cols;
        broadcast();
    }
    private void broadcast() {
        ChangeEvent e = new ChangeEvent(this);
        for(ChangeListener l : listeners) {
            l.stateChanged(e);
        }
    }
    public C column(int i) {
        return underlying.column(underlyingColInd(i));
    }
    public R row(int i) {
        return underlying.row(underlyingRowInd(i));
    }
    public int underlyingRowInd(int r) {
        return rowMapping==null ? r : rowMapping[r];
    }
    public int underlyingColInd(int c) {
        return columnMapping==null ? c : columnMapping[c];
    }
    public Set<Integer> underlyingToTopLevelCols(Set<Integer> values) {
        return getSet(columnMapping,values);
    }
    public Set<Integer> underlyingToTopLevelRows(Set<Integer> values) {
        return getSet(rowMapping,values);
    }
    /**
     * Reverse lookup by scanning the mapping. Every view index i whose mapping[i] is in values is
     * returned, so a repeated underlying index yields several view indices and an unmapped one
     * yields none. Example: mapping {2,0,2} with values {2} gives {0,2}.
     */
    private static Set<Integer> getSet(int[] mapping, Set<Integer> values) {
        if(values==null) return null;
        if(mapping==null) {
            return new HashSet<Integer>(values);
        }
        Set<Integer> result = new HashSet<Integer>();
        for(int i = 0; i < mapping.length; i++) {
            if(values.contains(mapping[i])) {
                result.add(i);
            }
        }
        return result;
    }
    
    public int rows() {
        if(rowMapping==null) {
            return underlying.rows();
        }
        return rowMapping.length;
    }
    public int columns() {
        if(columnMapping==null) {
            return underlying.columns();
        }
        return columnMapping.length;
    }
    public Color getColor(int row, int col) {
        return underlying.getColor(underlyingRowInd(row),underlyingColInd(col));
    }
    public void addChangeListener(ChangeListener cl) {
        listeners.add(cl);
    }
    public void removeChangeListener(ChangeListener cl) {
        listeners.remove(cl);
    }
    public List<C> columnHeaders() {
        if(columnMapping==null) {
            return underlying.columnHeaders();
        }
        return new IndexedList<C>(underlying.columnHeaders(),columnMapping);
    }
    public List<R> rowHeaders() {
        if(rowMapping==null) {
            return underlying.rowHeaders();
        }
        return new IndexedList<R>(underlying.rowHeaders(),rowMapping);
    }
    public double getValue(int row, int col) {
        return underlying.getValue(underlyingRowInd(row),underlyingColInd(col));
    }
    public String getToolTip(int row, int col) {
        return underlying.getToolTip(underlyingRowInd(row),underlyingColInd(col));
    }
}

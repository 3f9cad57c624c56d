/*
 * Presents four table models as one wide table of probe rows. The results model supplies the first
 * two columns and the trailing columns, and the annotation, user label and computed blocks sit
 * between them in that order. Row count follows the results model alone. Each accessor subtracts
 * the widths of the earlier blocks, read live on every call, to map a view column to a child
 * column. One listener relays changes from every child, and a header change also refreshes the
 * cached gene symbol position.
 */
package legacy.bd.nexpr.ui.results;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import legacy.bd.ui.table.WeakTableModelListener;

public class ConcatenatedProbesTableModel extends AbstractTableModel {
    private SampleResultsTableModel resultsTblMod;
    private AnnotationsTableModel annotTblMod;
    private UserProbeLabelsTableModel labelsTblMod;
    private ComputedColumnsTableModel distancesTblMod;
    /**
     * Position of the "Gene Symbol" column inside the annotations model, or -1 when absent;
     * refreshed on every child structure change.
     */
    private int gsymColInd;
    /**
     * Kept in a field so the listener stays reachable as long as this model does, since the
     * children hold only the weak wrapper.
     */
    private TableModelListener childListener;

    public ConcatenatedProbesTableModel(SampleResultsTableModel srtm, AnnotationsTableModel atm, UserProbeLabelsTableModel upltm, ComputedColumnsTableModel pdtm) {
        this.resultsTblMod = srtm;
        this.annotTblMod = atm;
        this.labelsTblMod = upltm;
        this.distancesTblMod = pdtm;
        this.gsymColInd = atm.indexOf("Gene Symbol");
        childListener = new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                // A header-row event means a child's columns changed, so the gene symbol index and
                // all later view offsets may have moved.
                if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    gsymColInd = annotTblMod.indexOf("Gene Symbol");
                    fireTableStructureChanged();
                } else { // cell change - just propagate up
                    fireTableChanged(e);
                }
            }
        };
        WeakTableModelListener wl = new WeakTableModelListener(childListener);
        srtm.addTableModelListener(wl);
        atm.addTableModelListener(wl);
        upltm.addTableModelListener(wl);
        pdtm.addTableModelListener(wl);
    }

    public int getRowCount() {
        return resultsTblMod.getRowCount();
    }

    /**
     * The results model's first two columns lead the view and the rest trail it, so summing the
     * full widths counts nothing twice.
     */
    public int getColumnCount() {
        return annotTblMod.getColumnCount()
                + labelsTblMod.getColumnCount()
                + distancesTblMod.getColumnCount()
                + resultsTblMod.getColumnCount();
    }

    public Class getColumnClass(int columnIndex) {
        if(columnIndex == 0) {
            return Boolean.class;
        } else {
            // A negative ind covers column 1 and every annotation and label column, all reported
            // as String. For example, with 5 annotation and 2 label columns, view column 10 gives
            // ind 1, which is a computed column.
            int ind = columnIndex - 2 - labelsTblMod.getColumnCount() - annotTblMod.getColumnCount();
            if(ind < 0) {
                return String.class;
            } else if(ind < distancesTblMod.getColumnCount()) {
                return distancesTblMod.getColumnClass(ind);
            } else {
                // Adds back the 2 results columns already shown at view columns 0 and 1.
                return resultsTblMod.getColumnClass(ind - distancesTblMod.getColumnCount() + 2);
            }
        }
    }

    public String getColumnName(int columnIndex) {
        if(columnIndex == 0 || columnIndex == 1) {
            return resultsTblMod.getColumnName(columnIndex);
        } else {
            columnIndex -= 2; // skip the first two columns, taken from the results model
            // The gene symbol column is moved to the first annotation slot, and the others shift
            // right up to its old place. With gsymColInd 3, slot 0 shows column 3, slots 1 to 3
            // show columns 0 to 2, and slot 4 shows column 4.
            if(columnIndex == 0 && gsymColInd != -1) {
                return "Gene Symbol";
            }
            if(columnIndex < annotTblMod.getColumnCount()) {
                if((columnIndex - 1) < gsymColInd) { // 0 not allowed
                    return annotTblMod.getColumnName(columnIndex - 1);
                } else {  // prevent duplicate display of gene symbol col
                    return annotTblMod.getColumnName(columnIndex);
                }
            } else if(columnIndex < (labelsTblMod.getColumnCount() + annotTblMod.getColumnCount())) {
                return labelsTblMod.getColumnName((columnIndex - annotTblMod.getColumnCount()));
            } else if(columnIndex < (distancesTblMod.getColumnCount() + labelsTblMod.getColumnCount() + annotTblMod.getColumnCount())) {
                return distancesTblMod.getColumnName(columnIndex - labelsTblMod.getColumnCount() - annotTblMod.getColumnCount());
            } else {
                return resultsTblMod.getColumnName(columnIndex - distancesTblMod.getColumnCount() - labelsTblMod.getColumnCount() - annotTblMod.getColumnCount() + 2);
            }
        }
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        if(columnIndex == 0 || columnIndex == 1) {
            return resultsTblMod.getValueAt(rowIndex, columnIndex);
        } else {
            columnIndex -= 2; // skip the first two columns, taken from the results model
            if(columnIndex == 0 && gsymColInd != -1) {
                // Annotation rows may be fewer than result rows, and missing cells read as empty
                // strings.
                return rowIndex < annotTblMod.getRowCount() ? annotTblMod.getValueAt(rowIndex, gsymColInd) : "";
            }
            if(columnIndex < annotTblMod.getColumnCount()) {
                if(rowIndex < annotTblMod.getRowCount()) {
                    if((columnIndex - 1) < gsymColInd) { // 0 not allowed
                        return annotTblMod.getValueAt(rowIndex, columnIndex - 1);
                    } else {  // prevent duplicate display of gene symbol col
                        return annotTblMod.getValueAt(rowIndex, columnIndex);
                    }
                } else {
                    return "";
                }
            } else if(columnIndex < (labelsTblMod.getColumnCount() + annotTblMod.getColumnCount())) {
                return labelsTblMod.getValueAt(rowIndex, (columnIndex - annotTblMod.getColumnCount()));
            } else if(columnIndex < (distancesTblMod.getColumnCount() + labelsTblMod.getColumnCount() + annotTblMod.getColumnCount())) {
                return distancesTblMod.getValueAt(rowIndex, columnIndex - labelsTblMod.getColumnCount() - annotTblMod.getColumnCount());
            } else {
                return resultsTblMod.getValueAt(rowIndex, columnIndex - distancesTblMod.getColumnCount() - labelsTblMod.getColumnCount() - annotTblMod.getColumnCount() + 2);
            }
        }
    }

    /**
     * Only the leading Boolean column is editable; setValueAt writes it back to the results model.
     */
    public boolean isCellEditable(int row, int col) {
        return (col == 0);
    }

    public void setValueAt(Object value, int row, int col) {
        if(col == 0) {
            resultsTblMod.setValueAt(value, row, col);
        } else {
            throw new IllegalArgumentException("col=" + col);
        }
    }

    /**
     * Outside the user label block, this method and isImportedDataColumn both return false; inside
     * it they are opposites.
     */
    public boolean isClusteringColumn(int column) {
        int ulc = column - (2 + annotTblMod.getColumnCount());
        if(ulc < 0 || ulc >= labelsTblMod.getColumnCount()) {
            return false;
        }
        return labelsTblMod.isClusteringColumn(ulc);
    }

    public boolean isImportedDataColumn(int column) {
        int ulc = column - (2 + annotTblMod.getColumnCount());
        if(ulc < 0 || ulc >= labelsTblMod.getColumnCount()) {
            return false;
        }
        return !labelsTblMod.isClusteringColumn(ulc);
    }

    public boolean isDistacesColumn(int column) {
        int distCol = column - (2 + annotTblMod.getColumnCount() + labelsTblMod.getColumnCount());
        return (distCol >= 0 && distCol < distancesTblMod.getColumnCount());
    }

    /**
     * Has no range check, unlike isDistacesColumn, so callers should test the column first.
     */
    public int getDistanceIndex(int column) {
        return column - (2 + annotTblMod.getColumnCount() + labelsTblMod.getColumnCount());
    }

    public boolean isComputedColumn(int column) {
        int pdc = column - (2 + labelsTblMod.getColumnCount() + annotTblMod.getColumnCount());
        return (pdc >= 0 && pdc < distancesTblMod.getColumnCount());
    }

    /**
     * Expects a label or computed column; larger offsets are shifted into the computed block.
     */
    public void deleteColumn(int column) {
        int ulc = column - (2 + annotTblMod.getColumnCount());
        if(ulc < labelsTblMod.getColumnCount()) {
            labelsTblMod.deleteColumn(ulc);
        } else {
            distancesTblMod.deleteColumn(ulc - labelsTblMod.getColumnCount());
        }
    }


}

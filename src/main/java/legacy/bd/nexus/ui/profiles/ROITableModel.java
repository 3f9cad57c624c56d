/*
 * Presents a list of regions of interest as a read-only table with five columns: the core region,
 * the extended region, a fixed type label, the q-value bound and the G-score. Each column except
 * Type reads from the shared entries list through an ROIColumn, and the table methods delegate to
 * the column at the requested index. The order of columns here therefore fixes the model indexes 0
 * and 1 that ProfilesTableModel reads regions from.
 */
package legacy.bd.nexus.ui.profiles;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.nexus.significance.Gistic;
import legacy.bd.util.Column;
import legacy.bd.util.ConstantColumn;
import legacy.bd.util.ListColumn;

public class ROITableModel extends AbstractTableModel {
    /**
     * Header identifiers that the profiles view uses to find the two region columns.
     */
    public static final String REGION = "Region";
    public static final String EXTENDED_REGION = "Extended Region";
    List<Gistic.RegionOfInterest> entries;
    List<Column> columns;

    public ROITableModel(String type, List<Gistic.RegionOfInterest> rois) {
        // Must be set before the columns are built, since each ROIColumn passes entries to
        // ListColumn in its constructor.
        entries = rois;
        columns = new ArrayList<Column>();
        columns.add(new ROIColumn(REGION, ChromosomeRegion.class) {
            protected Object extract(Gistic.RegionOfInterest val) {
                // Builds a new ChromosomeRegion on each read from chrom, start and end; the
                // Extended Region column uses the expanded bounds instead.
                return new ChromosomeRegion(val.chrom, val.start, val.end);
            }
        });
        columns.add(new ROIColumn(EXTENDED_REGION, ChromosomeRegion.class) {
            protected Object extract(Gistic.RegionOfInterest val) {
                return new ChromosomeRegion(val.chrom, val.expandedStart, val.expandedEnd);
            }
        });
        // The same type string, such as Gain or Loss, shows on every row.
        columns.add(new ConstantColumn("Type", type));
        columns.add(new ROIColumn("Q-Bound", Double.class) {
            protected Object extract(Gistic.RegionOfInterest val) {
                return val.qvalue;
            }
        });
        columns.add(new ROIColumn("G-Score", Double.class) {
            protected Object extract(Gistic.RegionOfInterest val) {
                return val.gscore;
            }
        });
    }

    /**
     * An inner class so that its constructor can pass the enclosing model's entries list.
     */
    private abstract class ROIColumn
            extends ListColumn<Gistic.RegionOfInterest> {
        public ROIColumn(String cname,
                         Class c) {
            super(cname, c, entries);
        }
    }

    public int getRowCount() {
        return entries.size();
    }

    public int getColumnCount() {
        return columns.size();
    }

    public String getColumnName(int columnIndex) {
        return columns.get(columnIndex).name();
    }

    public Class<?> getColumnClass(int columnIndex) {
        return columns.get(columnIndex).columnClass();
    }

    public boolean isCellEditable(int rowIndex,
                                  int columnIndex) {
        // Every cell is read-only, so JTable editing never calls setValueAt, which throws.
        return false;
    }

    public Object getValueAt(int row,
                             int col) {
        return columns.get(col).getValueAt(row);
    }

    public void setValueAt(Object aValue,
                           int rowIndex,
                           int columnIndex) {
        throw new UnsupportedOperationException();
    }
}

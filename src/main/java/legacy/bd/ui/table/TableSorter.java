package legacy.bd.ui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Sorting view over a wrapped TableModel. Clicking a header of the installed table header sorts
 * by that column (ascending, descending, then unsorted; with Ctrl held the column is added to the
 * sorting columns); the popup trigger on a header shows the actions added for the column. Rows
 * are mapped with modelIndex and viewIndex. Sort order listeners get a ChangeEvent whose source is
 * the new order, an int[] of model rows in view order.
 */
public class TableSorter extends AbstractTableModel {
    private static final int DESCENDING = -1;
    private static final int NOT_SORTED = 0;
    private static final int ASCENDING = 1;

    /** Leaves all values equal, so such a column keeps the current order. */
    public static final Comparator NULL_COMPARATOR = new Comparator() {
        public int compare(Object o1, Object o2) {
            return 0;
        }
    };

    /** Natural order of Comparable values. */
    private static final Comparator COMPARABLE_COMPARATOR = new Comparator() {
        public int compare(Object o1, Object o2) {
            // All values in the column must accept each other in compareTo; a mixed column throws
            // ClassCastException.
            return ((Comparable) o1).compareTo(o2);
        }
    };

    /** Case-insensitive order of the values' text. */
    private static final Comparator LEXICAL_COMPARATOR = new Comparator() {
        public int compare(Object o1, Object o2) {
            return o1.toString().compareToIgnoreCase(o2.toString());
        }
    };

    /** Orders String[] values element by element, ignoring case; a prefix comes first. */
    public static final Comparator STRING_ARRAY_COMPARATOR = new Comparator() {
        public int compare(Object o1, Object o2) {
            String[] a1 = (String[]) o1;
            String[] a2 = (String[]) o2;
            for (int i = 0; i < a1.length && i < a2.length; i++) {
                int c = compareStrings(a1[i], a2[i]);
                if (c != 0) {
                    return c;
                }
            }
            // When one array is a prefix of the other, the shorter one comes first. Example: {"a"}
            // before {"a", "b"}, giving 1 - 2 = -1.
            return a1.length - a2.length;
        }

        private int compareStrings(String s1, String s2) {
            if (s1 == null) {
                // Null elements come before any string.
                return s2 == null ? 0 : -1;
            }
            return s2 == null ? 1 : s1.compareToIgnoreCase(s2);
        }
    };

    private static class Directive {
        private int column;
        private int direction;

        Directive(int column, int direction) {
            this.column = column;
            this.direction = direction;
        }
    }

    private static class ColumnActions {
        private List<Action> actions;
        private Color color;

        ColumnActions(List<Action> actions, Color color) {
            this.actions = actions;
            this.color = color;
        }
    }

    protected TableModel tableModel;

    private int[] viewToModel;
    private int[] modelToView;
    private boolean freezeRows;

    private JTableHeader tableHeader;
    private MouseAdapter mouseListener = new HeaderMouseHandler();
    private TableModelListener tableModelListener = new TableModelHandler();
    private Map<Class, Comparator> columnComparators = new HashMap<Class, Comparator>();
    private List<Directive> sortingColumns = new ArrayList<Directive>();
    private Map<Integer, ColumnActions> columnActions = new HashMap<Integer, ColumnActions>();
    private List<ChangeListener> sortOrderListeners = new ArrayList<ChangeListener>();

    public TableSorter(TableModel tableModel) {
        this.tableModel = tableModel;
        tableModel.addTableModelListener(tableModelListener);
    }

    public TableModel getTableModel() {
        return tableModel;
    }

    // Header

    public void setTableHeader(JTableHeader tableHeader) {
        if (this.tableHeader != null) {
            // The wrapped renderer is restored only if the header still uses this sorter's
            // renderer, so the old header stops showing arrows.
            this.tableHeader.removeMouseListener(mouseListener);
            TableCellRenderer renderer = this.tableHeader.getDefaultRenderer();
            if (renderer instanceof ArrowHeaderRenderer) {
                this.tableHeader.setDefaultRenderer(((ArrowHeaderRenderer) renderer).tableCellRenderer);
            }
        }
        this.tableHeader = tableHeader;
        if (tableHeader != null) {
            // The rows are sorted here: a row sorter of the table's own would map them apart.
            tableHeader.getTable().setAutoCreateRowSorter(false);
            tableHeader.getTable().setRowSorter(null);
            tableHeader.addMouseListener(mouseListener);
            // This wraps whatever renderer the header has now, so setTableHeader(null) can put it
            // back.
            tableHeader.setDefaultRenderer(new ArrowHeaderRenderer(tableHeader.getDefaultRenderer()));
        }
    }

    /**
     * The background of the column's header: the colour given with its actions, or null for the
     * default.
     */
    protected Color getHeaderBackground(int col) {
        ColumnActions ca = columnActions.get(col);
        return ca == null ? null : ca.color;
    }

    /**
     * Text shown after the column name in the header, or null for none.
     */
    protected String columnNameSuffix(int colInd) {
        return null;
    }

    /**
     * Sets the actions the header popup of the model column shows, and the header colour (null
     * for the default).
     */
    public void addColumnActions(int col, List<Action> actions, Color color) {
        columnActions.put(col, new ColumnActions(actions, color));
        repaintHeader();
    }

    public void clearColumnActions() {
        columnActions.clear();
        repaintHeader();
    }

    private void repaintHeader() {
        if (tableHeader != null) {
            tableHeader.repaint();
        }
    }

    // Sorting state

    public void addSortOrderChangeListener(ChangeListener listener) {
        sortOrderListeners.add(listener);
    }

    private boolean isSorting() {
        return sortingColumns.size() != 0;
    }

    private Directive getDirective(int column) {
        for (Directive directive : sortingColumns) {
            if (directive.column == column) {
                return directive;
            }
        }
        return null;
    }

    private int getSortingStatus(int column) {
        Directive directive = getDirective(column);
        return directive == null ? NOT_SORTED : directive.direction;
    }

    /**
     * Sorts by the model column in the given direction (NOT_SORTED takes it out of the sorting
     * columns), after the columns already sorted by.
     */
    public void setSortingStatus(int column, int status) {
        Directive directive = getDirective(column);
        if (directive != null) {
            // Removing and re-adding moves the column to the end of sortingColumns, giving it the
            // lowest priority.
            sortingColumns.remove(directive);
        }
        if (status != NOT_SORTED) {
            sortingColumns.add(new Directive(column, status));
        }
        sortingStatusChanged();
    }

    /**
     * Stops sorting by the column; the rows are sorted again by the remaining columns.
     */
    public void removeSortingColumn(int column) {
        Directive directive = getDirective(column);
        if (directive != null) {
            sortingColumns.remove(directive);
            sortingStatusChanged();
        }
    }

    /**
     * Forgets the sorting columns but keeps the rows in their current order.
     */
    public void removeSortingColumns() {
        // Unlike clearSortingState, viewToModel is kept, and sort order listeners are not told.
        sortingColumns.clear();
        repaintHeader();
    }

    /**
     * Forgets the sorting columns and the row order, so the rows are in model order again.
     */
    public void clearSortingState() {
        sortingColumns.clear();
        viewToModel = null;
        modelToView = null;
        fireTableDataChanged();
        repaintHeader();
    }

    /**
     * Back to model order, also for frozen rows; listeners hear of the new order.
     */
    public void unsort() {
        freezeRows = false;
        // Listeners are told after the order is cleared, so they receive the identity order.
        clearSortingState();
        fireSortOrderChanged();
    }

    /**
     * While frozen, changes of the wrapped model's data keep the current row order, as long as
     * the number of rows stays the same.
     */
    public void setFreezeRows(boolean freeze) {
        freezeRows = freeze;
    }

    private void sortingStatusChanged() {
        viewToModel = null;
        modelToView = null;
        fireTableDataChanged();
        repaintHeader();
        fireSortOrderChanged();
    }

    /**
     * Tells the sort order listeners the current order.
     */
    public void fireSortOrderChanged() {
        // This avoids building the row order when no listener would receive it.
        if (sortOrderListeners.isEmpty()) {
            return;
        }
        ChangeEvent evt = new ChangeEvent(getCurrentOrder());
        // Listeners are notified from a copy, so one of them may add or remove listeners
        // meanwhile.
        for (ChangeListener listener : new ArrayList<ChangeListener>(sortOrderListeners)) {
            listener.stateChanged(evt);
        }
    }

    /**
     * The model rows in view order.
     */
    public int[] getCurrentOrder() {
        // This is a copy, so a listener changing the array cannot change the mapping.
        return getViewToModel().clone();
    }

    /**
     * Shows the rows in the given order (model rows in view order), as when a linked table was
     * sorted; the sorting columns are forgotten and sort order listeners are not told.
     */
    public void setExternalOrder(int[] order) {
        // An order whose length differs from the model's row count is ignored silently.
        if (order.length != tableModel.getRowCount()) {
            return;
        }
        sortingColumns.clear();
        // The array is copied, so later changes by the caller do not reach the view.
        viewToModel = order.clone();
        modelToView = null;
        fireTableDataChanged();
        repaintHeader();
    }

    // Comparators

    public void setColumnComparator(Class type, Comparator comparator) {
        if (comparator == null) {
            columnComparators.remove(type);
        } else {
            columnComparators.put(type, comparator);
        }
    }

    public Comparator getColumnComparator(Class type) {
        return columnComparators.get(type);
    }

    protected Comparator getComparator(int column) {
        // The lookup uses the exact column class; comparators set for a superclass or interface
        // are not found.
        Class columnType = tableModel.getColumnClass(column);
        Comparator comparator = columnComparators.get(columnType);
        if (comparator != null) {
            return comparator;
        }
        if (Comparable.class.isAssignableFrom(columnType)) {
            return COMPARABLE_COMPARATOR;
        }
        return LEXICAL_COMPARATOR;
    }

    // Row mapping

    private int[] getViewToModel() {
        if (viewToModel == null) {
            int rows = tableModel.getRowCount();
            // An Integer[] is used because Arrays.sort on objects is stable, so rows that compare
            // equal keep model order.
            Integer[] order = new Integer[rows];
            for (int row = 0; row < rows; row++) {
                order[row] = row;
            }
            if (isSorting()) {
                // Comparators are looked up once per sort instead of once per comparison.
                final Comparator[] comparators = new Comparator[sortingColumns.size()];
                for (int i = 0; i < comparators.length; i++) {
                    comparators[i] = getComparator(sortingColumns.get(i).column);
                }
                Arrays.sort(order, new Comparator<Integer>() {
                    public int compare(Integer row1, Integer row2) {
                        return compareRows(row1, row2, comparators);
                    }
                });
            }
            viewToModel = new int[rows];
            for (int row = 0; row < rows; row++) {
                viewToModel[row] = order[row];
            }
        }
        return viewToModel;
    }

    /**
     * Compares by each sorting column in turn; nulls come before any value, whatever the
     * direction.
     */
    private int compareRows(int row1, int row2, Comparator[] comparators) {
        for (int i = 0; i < comparators.length; i++) {
            Directive directive = sortingColumns.get(i);
            Object o1 = tableModel.getValueAt(row1, directive.column);
            Object o2 = tableModel.getValueAt(row2, directive.column);
            int comparison;
            if (o1 == null && o2 == null) {
                comparison = 0;
            } else if (o1 == null) {
                // This returns without the direction flip below, so nulls come first even when
                // descending.
                return -1;
            } else if (o2 == null) {
                return 1;
            } else {
                comparison = comparators[i].compare(o1, o2);
            }
            if (comparison != 0) {
                return directive.direction == DESCENDING ? -comparison : comparison;
            }
        }
        return 0;
    }

    public int modelIndex(int viewIndex) {
        return getViewToModel()[viewIndex];
    }

    private int[] getModelToView() {
        if (modelToView == null) {
            int[] v2m = getViewToModel();
            modelToView = new int[v2m.length];
            for (int i = 0; i < v2m.length; i++) {
                // This is the inverse permutation. Example: viewToModel {2, 0, 1} gives
                // modelToView {1, 2, 0}.
                modelToView[v2m[i]] = i;
            }
        }
        return modelToView;
    }

    public int viewIndex(int modelIndex) {
        return getModelToView()[modelIndex];
    }

    // TableModel

    public int getRowCount() {
        return tableModel.getRowCount();
    }

    public int getColumnCount() {
        return tableModel.getColumnCount();
    }

    public String getColumnName(int column) {
        return tableModel.getColumnName(column);
    }

    public Class<?> getColumnClass(int column) {
        return tableModel.getColumnClass(column);
    }

    public boolean isCellEditable(int row, int column) {
        return tableModel.isCellEditable(modelIndex(row), column);
    }

    public Object getValueAt(int row, int column) {
        return tableModel.getValueAt(modelIndex(row), column);
    }

    public void setValueAt(Object aValue, int row, int column) {
        tableModel.setValueAt(aValue, modelIndex(row), column);
    }

    private class TableModelHandler implements TableModelListener {
        public void tableChanged(TableModelEvent e) {
            // This is taken before any branch resets viewToModel. It is false when no order is
            // cached, or when the model's row count differs from the cached order's length.
            boolean sameRows = viewToModel != null && viewToModel.length == tableModel.getRowCount();
            if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                // The columns changed: the sorting columns may no longer exist.
                sortingColumns.clear();
                viewToModel = null;
                modelToView = null;
                fireTableChanged(e);
                return;
            }
            // The cached order is kept as it is, so the whole table is repainted under the same
            // mapping.
            if (freezeRows && sameRows) {
                fireTableChanged(new TableModelEvent(TableSorter.this));
                return;
            }
            // An order that is unsorted and in identity order can be rebuilt from the model, so
            // the event is passed on with unchanged row numbers.
            if (!isSorting() && (viewToModel == null || !sameRows || isIdentity(viewToModel))) {
                // In model order the event holds as it is.
                viewToModel = null;
                modelToView = null;
                fireTableChanged(e);
                return;
            }
            // This is only safe with sameRows, because viewIndex indexes the cached mapping with
            // the model row. A change in a sorting column falls through and causes a resort.
            if (sameRows && e.getFirstRow() == e.getLastRow()
                && e.getColumn() != TableModelEvent.ALL_COLUMNS
                && e.getType() == TableModelEvent.UPDATE && getDirective(e.getColumn()) == null) {
                // A cell that no sorting depends on changed: the order stays.
                int viewIndex = viewIndex(e.getFirstRow());
                fireTableChanged(new TableModelEvent(TableSorter.this, viewIndex, viewIndex,
                    e.getColumn(), e.getType()));
                return;
            }
            // When there are no sorting columns but the order is external and the row count is
            // unchanged, viewToModel is kept so that order survives.
            if (isSorting()) {
                viewToModel = null;
            } else if (!sameRows) {
                viewToModel = null;
            }
            modelToView = null;
            fireTableDataChanged();
        }

        private boolean isIdentity(int[] order) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] != i) {
                    return false;
                }
            }
            return true;
        }
    }

    private class HeaderMouseHandler extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // A popup-trigger click belongs to maybeShowPopup and must not also change the
            // sorting.
            if (!SwingUtilities.isLeftMouseButton(e) || e.isPopupTrigger()) {
                return;
            }
            int column = modelColumnAt(e);
            if (column == -1) {
                return;
            }
            int status = getSortingStatus(column);
            if (!e.isControlDown()) {
                // The status was read before clearing, so the cycle still continues from this
                // column's own direction. Without Ctrl, only the clicked column stays sorted.
                sortingColumns.clear();
            }
            // Cycles NOT_SORTED, ASCENDING, DESCENDING; with Shift held the other way round.
            status = status + (e.isShiftDown() ? -1 : 1);
            // Java's % keeps the sign of the dividend, so 4 is added to keep it positive. Example:
            // ASCENDING (1) + 1 = 2, (2 + 4) % 3 - 1 = -1, which is DESCENDING; with Shift,
            // NOT_SORTED (0) - 1 = -1, (-1 + 4) % 3 - 1 = -1, also DESCENDING.
            status = (status + 4) % 3 - 1;
            setSortingStatus(column, status);
        }

        private void maybeShowPopup(MouseEvent e) {
            if (!e.isPopupTrigger()) {
                return;
            }
            int column = modelColumnAt(e);
            // Column -1 lies outside every column; it has no actions, so no popup is shown.
            ColumnActions ca = column == -1 ? null : columnActions.get(column);
            if (ca == null || ca.actions == null || ca.actions.isEmpty()) {
                return;
            }
            JPopupMenu popup = new JPopupMenu();
            for (Action action : ca.actions) {
                // The shared action reads the column it was opened on.
                action.putValue("ColumnIndex", column);
                popup.add(action);
            }
            popup.show(tableHeader, e.getX(), e.getY());
            e.consume();
        }

        private int modelColumnAt(MouseEvent e) {
            JTableHeader h = (JTableHeader) e.getSource();
            TableColumnModel columnModel = h.getColumnModel();
            int viewColumn = columnModel.getColumnIndexAtX(e.getX());
            return viewColumn == -1 ? -1 : columnModel.getColumn(viewColumn).getModelIndex();
        }
    }

    private static class Arrow implements Icon {
        private boolean descending;
        private int priority;

        Arrow(boolean descending, int priority) {
            this.descending = descending;
            this.priority = priority;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            Color color = c == null ? Color.GRAY : c.getForeground();
            // Later sorting columns get smaller arrows.
            int size = Math.max(4, 8 - 2 * priority);
            // The arrow is centred vertically in the header; without a component it is drawn at
            // half its size from y.
            int dy = (c == null ? size : c.getHeight() - size) / 2;
            g.setColor(color);
            int[] xs = { x, x + size, x + size / 2 };
            // A descending arrow points down: the flat edge is on top and the tip is below.
            int[] ys = descending ? new int[] { dy, dy, dy + size / 2 + 1 }
                : new int[] { dy + size / 2 + 1, dy + size / 2 + 1, dy };
            g.fillPolygon(xs, ys, 3);
        }

        public int getIconWidth() {
            return 8;
        }

        public int getIconHeight() {
            return 8;
        }
    }

    /**
     * Wraps the header's renderer to add the sort arrow, the name suffix and the column colour.
     */
    private class ArrowHeaderRenderer implements TableCellRenderer {
        private TableCellRenderer tableCellRenderer;

        ArrowHeaderRenderer(TableCellRenderer tableCellRenderer) {
            this.tableCellRenderer = tableCellRenderer;
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
            int modelColumn = table == null ? column : table.convertColumnIndexToModel(column);
            // Column -1 (a header sized apart from any column) has no suffix.
            String suffix = modelColumn < 0 ? null : columnNameSuffix(modelColumn);
            if (suffix != null && value != null) {
                value = value.toString() + suffix;
            }
            Component c = tableCellRenderer.getTableCellRendererComponent(table, value,
                isSelected, hasFocus, row, column);
            if (c instanceof JLabel) {
                JLabel l = (JLabel) c;
                l.setHorizontalTextPosition(JLabel.LEFT);
                Directive directive = getDirective(modelColumn);
                l.setIcon(directive == null ? null
                    : new Arrow(directive.direction == DESCENDING, sortingColumns.indexOf(directive)));
            }
            Color background = getHeaderBackground(modelColumn);
            if (background != null) {
                c.setBackground(background);
            } else if (table != null && table.getTableHeader() != null) {
                c.setBackground(table.getTableHeader().getBackground());
            }
            return c;
        }
    }
}

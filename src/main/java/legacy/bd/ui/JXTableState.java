package legacy.bd.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.TableColumnExt;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The column layout of a JXTable (order, visibility and width of each column, by header), taken
 * from a table, applied to it and stored as a "table" element named after the state.
 */
public class JXTableState {
    private static final String TABLE = "table";
    private static final String COLUMN = "column";
    private static final String NAME = "name";
    private static final String HEADER = "header";
    private static final String VISIBLE = "visible";
    private static final String WIDTH = "width";

    /**
     * The state of one column; a width of 0 means none was recorded.
     */
    public static class ColumnState {
        /**
         * Headers are compared as String.valueOf of the header value, so a null header is stored
         * as "null".
         */
        public String header;
        public boolean visible;
        public int width;
    }

    protected JXTable table;
    private String name;
    private List<ColumnState> columnStates;

    public JXTableState(String name) {
        this.name = name;
    }

    /**
     * The recorded states in column order, or null when nothing was recorded or restored yet.
     */
    public List<ColumnState> getColumnsStates() {
        return columnStates;
    }

    /**
     * Whether there is a table or recorded states to store.
     */
    public boolean containsTable() {
        return table != null || columnStates != null;
    }

    public String[] getAllHeaders() {
        if (columnStates == null) {
            // Returns an empty array rather than null when nothing is recorded.
            return new String[0];
        }
        String[] result = new String[columnStates.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = columnStates.get(i).header;
        }
        return result;
    }

    /**
     * Records the columns of the table: the shown ones in their order, then the hidden ones.
     */
    public void updateFromTable() {
        if (table == null) {
            return;
        }
        List<ColumnState> states = new ArrayList<ColumnState>();
        List<TableColumn> hidden = new ArrayList<TableColumn>();
        // getColumns(true) includes hidden columns. Only a TableColumnExt can be hidden.
        for (TableColumn col : table.getColumns(true)) {
            if (!(col instanceof TableColumnExt) || ((TableColumnExt) col).isVisible()) {
                continue;
            }
            hidden.add(col);
        }
        // Shown columns, in their present view order.
        for (TableColumn col : table.getColumns(false)) {
            states.add(state(col, true));
        }
        for (TableColumn col : hidden) {
            states.add(state(col, false));
        }
        // Replaces the states wholesale, so recorded columns no longer in the table are dropped.
        columnStates = states;
    }

    private static ColumnState state(TableColumn col, boolean visible) {
        ColumnState s = new ColumnState();
        s.header = String.valueOf(col.getHeaderValue());
        s.visible = visible;
        s.width = col.getWidth();
        return s;
    }

    /**
     * Lays the table out as recorded: the recorded columns first in their order, shown or hidden
     * and sized as they were; columns not recorded stay shown, after them. With nothing recorded
     * and basicCols given, only the basic columns are shown. The table is kept for later updates.
     */
    public void applyStateToTable(JXTable table, List<String> basicCols) {
        this.table = table;
        if (columnStates == null) {
            // With no basic columns given, the table's layout is left untouched.
            if (basicCols != null) {
                for (TableColumn col : table.getColumns(true)) {
                    ((TableColumnExt) col).setVisible(basicCols.contains(String.valueOf(col.getHeaderValue())));
                }
            }
            return;
        }
        for (ColumnState s : columnStates) {
            TableColumnExt col = table.getColumnExt(s.header);
            // Recorded headers the table no longer has are skipped.
            if (col != null) {
                col.setVisible(s.visible);
                // A width of 0 (none recorded, or unreadable when restored) keeps the column's
                // present width.
                if (s.width > 0) {
                    col.setPreferredWidth(s.width);
                }
            }
        }
        // Shown recorded columns move to the front, in the recorded order.
        TableColumnModel model = table.getColumnModel();
        // indexOf searches the column model, which holds only shown columns, so visibility has to
        // be set before moving. The target advances only for columns found. With shown states A,
        // B, C and B missing, A goes to 0 and C to 1.
        int target = 0;
        for (ColumnState s : columnStates) {
            if (!s.visible) {
                continue;
            }
            int index = indexOf(model, s.header);
            if (index >= 0) {
                model.moveColumn(index, target++);
            }
        }
    }

    private static int indexOf(TableColumnModel model, String header) {
        for (int i = 0; i < model.getColumnCount(); i++) {
            // With duplicate headers, the first match wins.
            if (header.equals(String.valueOf(model.getColumn(i).getHeaderValue()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Orders the shown columns after the first notFactors by header, ignoring case.
     */
    public void orderFactorColumns(int notFactors) {
        if (table == null) {
            return;
        }
        TableColumnModel model = table.getColumnModel();
        List<String> headers = new ArrayList<String>();
        // When notFactors is at least the column count, nothing is collected or moved.
        for (int i = notFactors; i < model.getColumnCount(); i++) {
            headers.add(String.valueOf(model.getColumn(i).getHeaderValue()));
        }
        // For example, after two fixed columns, "b", "A", "c" become "A", "b", "c".
        Collections.sort(headers, String.CASE_INSENSITIVE_ORDER);
        int target = notFactors;
        for (String header : headers) {
            int index = indexOf(model, header);
            if (index >= 0) {
                model.moveColumn(index, target++);
            }
        }
    }

    /**
     * Records the column as shown (when states are recorded) and shows it in the table.
     */
    public void addVisibleColumn(String header) {
        // With no recorded states, only the table is changed.
        if (columnStates != null) {
            ColumnState found = null;
            for (ColumnState s : columnStates) {
                // With duplicates, the last matching state is the one updated.
                if (s.header.equals(header)) {
                    found = s;
                }
            }
            if (found == null) {
                // A new state has width 0, so no width is applied for it later.
                found = new ColumnState();
                found.header = header;
                columnStates.add(found);
            }
            found.visible = true;
        }
        if (table != null) {
            TableColumnExt col = table.getColumnExt(header);
            if (col != null) {
                col.setVisible(true);
            }
        }
    }

    /**
     * The state as a "table" element; the table's present layout is recorded first.
     */
    public Element createDocNode(Document doc) {
        // Without a table, this keeps the recorded states unchanged.
        updateFromTable();
        Element tableElem = doc.createElement(TABLE);
        tableElem.setAttribute(NAME, name);
        if (columnStates != null) {
            for (ColumnState s : columnStates) {
                Element colElem = doc.createElement(COLUMN);
                colElem.setAttribute(HEADER, s.header);
                colElem.setAttribute(VISIBLE, Boolean.toString(s.visible));
                colElem.setAttribute(WIDTH, Integer.toString(s.width));
                tableElem.appendChild(colElem);
            }
        }
        return tableElem;
    }

    /**
     * Reads the states from a "table" element of this state's name; false (and nothing changed)
     * for any other element or one without columns.
     */
    public boolean restoreState(Element el) {
        if (!TABLE.equals(el.getTagName()) || !name.equals(el.getAttribute(NAME))) {
            return false;
        }
        // Matches "column" elements at any depth below the element, not only direct children.
        NodeList cols = el.getElementsByTagName(COLUMN);
        if (cols.getLength() == 0) {
            // The previously recorded states are kept.
            return false;
        }
        List<ColumnState> states = new ArrayList<ColumnState>(cols.getLength());
        for (int i = 0; i < cols.getLength(); i++) {
            Element colElem = (Element) cols.item(i);
            ColumnState s = new ColumnState();
            // A missing attribute reads as an empty string.
            s.header = colElem.getAttribute(HEADER);
            // Anything but "true", in any case, reads as hidden, a missing attribute included.
            s.visible = Boolean.parseBoolean(colElem.getAttribute(VISIBLE));
            try {
                // A missing or non-numeric width becomes 0, meaning none recorded.
                s.width = Integer.parseInt(colElem.getAttribute(WIDTH));
            } catch (NumberFormatException e) {
                s.width = 0;
            }
            states.add(s);
        }
        columnStates = states;
        return true;
    }
}

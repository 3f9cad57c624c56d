/*
 * Tests TableSorter over a two-column DefaultTableModel of names and counts, driven either by
 * mouse clicks sent to a JTable header or by direct calls such as setSortingStatus,
 * setExternalOrder and unsort. Each test reads the result back in view order through column() or
 * getCurrentOrder. Every test builds its own model and sorter, so no state passes between tests.
 * The header tests call setTableHeader before their first click, and the clicks are sent to that
 * same header.
 */
package legacy.bd.ui.table;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.IllegalComponentStateException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.junit.Test;

/**
 * Sorts a table through TableSorter as the table views join it: the sorter between the model and
 * a JTable, header clicks choosing the sorting columns.
 */
public class TableSorterTest {

    /** Name (String), count (Integer). */
    private static DefaultTableModel model(Object[][] rows) {
        // The override reports String for column 0 and Integer for column 1, where
        // DefaultTableModel would report Object for every column; the
        // setColumnComparator(String.class, ...) test expects its comparator to reach column 0.
        return new DefaultTableModel(rows, new Object[] { "name", "count" }) {
            public Class<?> getColumnClass(int c) {
                return c == 0 ? String.class : Integer.class;
            }
        };
    }

    private static void click(JTableHeader header, int column, int modifiers) {
        // This assumes all columns share the width of column 0, so that with the default width of
        // 75, column 1 gives x = 75 * 1 + 5 = 80, just inside the second header cell.
        int x = header.getColumnModel().getColumn(0).getWidth() * column + 5;
        // dispatchEvent hands the event straight to the header's listeners without a window on
        // screen; ORing the modifiers lets callers add CTRL_DOWN_MASK to a plain button-1 click.
        header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0,
            InputEvent.BUTTON1_DOWN_MASK | modifiers, x, 5, 1, false, MouseEvent.BUTTON1));
    }

    private static List<Object> column(TableSorter sorter, int col) {
        List<Object> values = new ArrayList<Object>();
        // Rows are read through the sorter rather than the model, so the list is in view order.
        for (int row = 0; row < sorter.getRowCount(); row++) {
            values.add(sorter.getValueAt(row, col));
        }
        return values;
    }

    @Test
    public void headerClicksCycleAscendingDescendingAndModelOrder() {
        // Two rows share count 1 and two share name "a", so the later assertions also exercise
        // ties.
        TableSorter sorter = new TableSorter(model(new Object[][] { { "b", 2 }, { "a", 3 }, { "c", 1 }, { "a", 1 } }));
        JTable table = new JTable(sorter);
        sorter.setTableHeader(table.getTableHeader());

        click(table.getTableHeader(), 1, 0);
        assertEquals(Arrays.asList(1, 1, 2, 3), column(sorter, 1));
        // Mapping a view row to its model row and back must give the same view row.
        assertEquals(1, sorter.viewIndex(sorter.modelIndex(1)));
        click(table.getTableHeader(), 1, 0);
        assertEquals(Arrays.asList(3, 2, 1, 1), column(sorter, 1));
        // Model row 1 is ("a", 3), the largest count, so it sits at view row 0 in descending
        // order.
        assertEquals(0, sorter.viewIndex(1));
        click(table.getTableHeader(), 1, 0);
        // A third click on the same column returns the rows to model order.
        assertEquals(Arrays.asList("b", "a", "c", "a"), column(sorter, 0));

        // Name ascending, then Ctrl-click count: ties of the name are broken by the count.
        click(table.getTableHeader(), 0, 0);
        click(table.getTableHeader(), 1, InputEvent.CTRL_DOWN_MASK);
        // The name order puts model rows 1 and 3 ("a") first, then 0 ("b") and 2 ("c"); the tie
        // between rows 1 (count 3) and 3 (count 1) is broken by count ascending, which gives 3, 1,
        // 0, 2.
        assertArrayEquals(new int[] { 3, 1, 0, 2 }, sorter.getCurrentOrder());
        // A plain click starts over with that column alone, in its next direction.
        click(table.getTableHeader(), 1, 0);
        // Count was last ascending from the Ctrl-click, so its next direction is descending.
        assertEquals(Arrays.asList(3, 2, 1, 1), column(sorter, 1));
    }

    @Test
    public void nullsComeFirstAndColumnComparatorsDecide() {
        DefaultTableModel m = model(new Object[][] { { "b", 2 }, { null, null }, { "C", 1 }, { "a", 3 } });
        TableSorter sorter = new TableSorter(m);
        // Status -1 is descending and 1 ascending; the null row still leads a descending sort.
        sorter.setSortingStatus(1, -1);
        assertEquals(Arrays.asList(null, 3, 2, 1), column(sorter, 1));
        // Status 0 clears the count column, so only the name decides from here on.
        sorter.setSortingStatus(1, 0);
        sorter.setSortingStatus(0, 1);
        // Without a column comparator, "C" sorts before "a" because uppercase letters come before
        // lowercase in String's natural order.
        assertEquals(Arrays.asList(null, "C", "a", "b"), column(sorter, 0));
        sorter.setColumnComparator(String.class, String.CASE_INSENSITIVE_ORDER);
        // The status is set again after the comparator is added, and the test then expects the
        // case-insensitive order with the null still first.
        sorter.setSortingStatus(0, 1);
        assertEquals(Arrays.asList(null, "a", "b", "C"), column(sorter, 0));
    }

    @Test
    public void modelChangesKeepOrFollowTheSorting() {
        DefaultTableModel m = model(new Object[][] { { "b", 2 }, { "a", 3 }, { "c", 1 } });
        TableSorter sorter = new TableSorter(m);
        sorter.setSortingStatus(1, 1);
        final List<TableModelEvent> events = new ArrayList<TableModelEvent>();
        // The listener is added after the first sort, so the recorded events come only from the
        // model edits below.
        sorter.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                events.add(e);
            }
        });
        assertEquals(Arrays.asList("c", "b", "a"), column(sorter, 0));
        // A cell no sorting depends on: the order stays and the event names the view row.
        m.setValueAt("z", 1, 0);
        // Model row 1 holds ("a", 3), shown at view row 2 under count ascending, so the event
        // carries the view row, not the model row 1.
        assertEquals(2, events.get(0).getFirstRow());
        assertEquals(2, events.get(0).getLastRow());
        assertEquals(Arrays.asList("c", "b", "z"), column(sorter, 0));
        // A sorted cell: the rows are sorted again.
        m.setValueAt(0, 1, 1);
        // Count 0 now sends model row 1 ahead of c (1) and b (2).
        assertEquals(Arrays.asList("z", "c", "b"), column(sorter, 0));
        // Frozen rows keep their place while the data changes, until a row is added.
        sorter.setFreezeRows(true);
        m.setValueAt(9, 1, 1);
        // Count 9 would put "z" last, yet with frozen rows the view keeps its place.
        assertEquals(Arrays.asList("z", "c", "b"), column(sorter, 0));
        m.addRow(new Object[] { "d", 5 });
        // After the row is added, the view is sorted by count again: c 1, b 2, d 5, z 9.
        assertEquals(Arrays.asList("c", "b", "d", "z"), column(sorter, 0));
    }

    @Test
    public void sortOrderIsToldAndCanBeSetFromOutside() {
        TableSorter sorter = new TableSorter(model(new Object[][] { { "b", 2 }, { "a", 3 }, { "c", 1 } }));
        final List<int[]> orders = new ArrayList<int[]>();
        sorter.addSortOrderChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // The event's source is the order array itself, in view order of model rows.
                orders.add((int[]) e.getSource());
            }
        });
        sorter.setSortingStatus(0, 1);
        // Name ascending puts a (model row 1), b (row 0) and c (row 2), giving 1, 0, 2.
        assertArrayEquals(new int[] { 1, 0, 2 }, orders.get(0));

        TableSorter linked = new TableSorter(model(new Object[][] { { "x", 0 }, { "y", 0 }, { "z", 0 } }));
        linked.setExternalOrder(orders.get(0));
        // The order from the other sorter is applied row for row to a model of the same size.
        assertEquals(Arrays.asList("y", "x", "z"), column(linked, 0));
        linked.setExternalOrder(new int[] { 0 });
        // An order of one entry for three rows is expected to leave the view as it was.
        assertEquals(Arrays.asList("y", "x", "z"), column(linked, 0));

        sorter.unsort();
        // unsort tells listeners the identity order as the second event.
        assertArrayEquals(new int[] { 0, 1, 2 }, orders.get(1));
    }

    @Test
    public void headerPopupActionsGetTheModelColumnTheyWereOpenedOn() {
        TableSorter sorter = new TableSorter(model(new Object[][] { { "a", 1 } }));
        JTable table = new JTable(sorter);
        sorter.setTableHeader(table.getTableHeader());
        Action rename = new AbstractAction("Rename") {
            public void actionPerformed(ActionEvent e) {
            }
        };
        // The actions are attached to model column 1; the third argument is null.
        sorter.addColumnActions(1, Collections.singletonList(rename), null);
        // After the move, view column 0 shows model column 1.
        table.moveColumn(1, 0);
        try {
            // The press at x = 5 lands in view column 0, and the eighth argument marks it as a
            // popup trigger.
            table.getTableHeader().dispatchEvent(new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_PRESSED, 0,
                0, 5, 5, 1, true, MouseEvent.BUTTON3));
        } catch (IllegalComponentStateException noScreen) {
            // the popup itself cannot show headless
        }
        // The action is expected to hold the model index 1, not the view index 0 it was opened on.
        assertEquals(1, rename.getValue("ColumnIndex"));
    }
}

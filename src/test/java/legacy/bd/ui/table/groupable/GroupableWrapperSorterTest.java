/*
 * Tests GroupableWrapperSorter over a model whose second column holds Counts, a MultifieldValue
 * with two int fields, together with SortingState alone and a model that orders its own rows
 * through DirectComparator. Sorting keys appear in the calls as column, direction and field, with
 * field -1 for a whole column and direction 1 ascending, -1 descending, 0 none. Header clicks go
 * to GroupableTable's header at x positions inside the Counts cell, picking a field by its half.
 * resort only stages an order: the view shows it after fireTableDataChanged.
 */
package legacy.bd.ui.table.groupable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.junit.Test;

/**
 * A GroupableTable sorted by the fields of its multi-field cells: a click on a part of the header
 * sorts by that field, through the GroupableWrapperSorter and its SortingState.
 */
public class GroupableWrapperSorterTest {

    /** Gains and losses of a region, each sortable. */
    public static class Counts implements MultifieldValue {
        /**
         * Index 0 holds the gains and index 1 the losses; getFieldValue and the comparator both
         * read this array.
         */
        final int[] fields;

        public Counts() {
            this(0, 0);
        }

        Counts(int gains, int losses) {
            fields = new int[] { gains, losses };
        }

        public int getFieldCount() {
            // The count is fixed at two, matching the array and the two headers below.
            return 2;
        }

        public Object getFieldValue(int field) {
            return fields[field];
        }

        public Comparator<MultifieldValue> comparator(final int field) {
            return new Comparator<MultifieldValue>() {
                public int compare(MultifieldValue a, MultifieldValue b) {
                    // The comparator casts both values to Counts and subtracts one field, so
                    // smaller values come first; for Counts(3, 1) against Counts(1, 5) on field 0
                    // it gives 3 - 1 = 2, placing the second first.
                    return ((Counts) a).fields[field] - ((Counts) b).fields[field];
                }
            };
        }

        public GroupUIState getPreferredUIState() {
            GroupUIState s = new GroupUIState();
            // The header test clicks 5 pixels inside the left edge of the Counts cell for Gains
            // and 5 inside its right edge for Losses, relying on these halves.
            s.headers = new String[] { "Gains", "Losses" };
            s.widths = new float[] { 0.5f, 0.5f };
            return s;
        }
    }

    private static DefaultTableModel regions() {
        return new DefaultTableModel(new Object[][] {
            { "1p", new Counts(3, 1) }, { "2q", new Counts(1, 5) }, { "3p", new Counts(3, 0) } },
            new Object[] { "Region", "Counts" }) {
            public Class<?> getColumnClass(int c) {
                // Column 1 reports Counts, so the table and the sorter see the multi-field class
                // rather than Object.
                return c == 0 ? String.class : Counts.class;
            }
        };
    }

    private static List<Object> regionsShown(GroupableWrapperSorter sorter) {
        // Region names are read through the sorter, so they come out in view order.
        Object[] names = new Object[sorter.getRowCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = sorter.getValueAt(i, 0);
        }
        return Arrays.asList(names);
    }

    private static void click(JTableHeader h, int x, int modifiers) {
        h.dispatchEvent(new MouseEvent(h, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_DOWN_MASK | modifiers,
            x, 5, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    public void headerPartClicksSortByTheirField() {
        GroupableWrapperSorter sorter = new GroupableWrapperSorter(regions());
        // The table is given an empty map of group UI states.
        GroupableTable table = new GroupableTable(sorter, Collections.<Class, MultifieldValue.GroupUIState>emptyMap());
        JTableHeader header = table.getTableHeader();
        // getHeaderRect takes a view column; column 1 has not been moved, so it is the Counts
        // column.
        int countsX = header.getHeaderRect(1).x;
        int width = header.getHeaderRect(1).width;

        click(header, countsX + width - 5, 0);
        // The right half is Losses, and ascending losses 0, 1, 5 give 3p, 1p, 2q.
        assertEquals(Arrays.asList("3p", "1p", "2q"), regionsShown(sorter));
        click(header, countsX + width - 5, 0);
        // A second click on the same part reverses it to losses 5, 1, 0.
        assertEquals(Arrays.asList("2q", "1p", "3p"), regionsShown(sorter));
        // Gains ascending, then Ctrl-click the region: equal gains are ordered by region.
        click(header, countsX + 5, 0);
        click(header, 5, InputEvent.CTRL_DOWN_MASK);
        // Gains ascending puts 2q (1) first; 1p and 3p tie at 3 and the Ctrl-clicked region key
        // orders them.
        assertEquals(Arrays.asList("2q", "1p", "3p"), regionsShown(sorter));
        assertEquals(1, sorter.getSortingState().getSortingDirection(0, -1));
        // The key for column 1 names field 0, gains, while the region key at 265 uses field -1.
        assertEquals(1, sorter.getSortingState().getSortingDirection(1, 0));
    }

    @Test
    public void sortingStateKeepsAtMostSixKeysAndChangesOnlyTheLast() {
        SortingState state = new SortingState();
        // Without the flag, the directions cycle 0 to 1 to -1 to 0; with true, 0 goes straight to
        // -1.
        assertEquals(1, state.nextState(0, false));
        assertEquals(-1, state.nextState(1, false));
        assertEquals(0, state.nextState(-1, false));
        assertEquals(-1, state.nextState(0, true));
        for (int c = 0; c < 6; c++) {
            assertTrue(state.addSortingItem(c, 1, -1));
        }
        // Six keys are the limit, so a seventh column cannot be added.
        assertFalse(state.canSort(6, 1, -1));
        assertFalse(state.addSortingItem(6, 1, -1));
        // Column 0 is not the last key, so changing its direction is refused and it stays
        // ascending.
        assertFalse(state.addSortingItem(0, -1, -1));
        assertEquals(1, state.getSortingDirection(0, -1));
        assertTrue(state.addSortingItem(5, -1, -1));
        assertEquals(-1, state.getSortingDirection(5, -1));
        // Direction 0 on the last key removes it, leaving room for another key at 286.
        assertTrue(state.addSortingItem(5, 0, -1));
        assertTrue(state.canSort(6, 1, -1));
        // A new column with direction 0 is not accepted.
        assertFalse(state.addSortingItem(7, 0, -1));
    }

    @Test
    public void newOrderShowsOnlyWhenTheDataChangeIsFired() {
        GroupableWrapperSorter sorter = new GroupableWrapperSorter(regions());
        assertEquals(Arrays.asList("1p", "2q", "3p"), regionsShown(sorter));
        sorter.resort(0, -1, -1);
        // Right after resort the view still shows model order.
        assertEquals(Arrays.asList("1p", "2q", "3p"), regionsShown(sorter));
        sorter.fireTableDataChanged();
        // Region descending: 3p, 2q, 1p.
        assertEquals(Arrays.asList("3p", "2q", "1p"), regionsShown(sorter));
    }

    @Test
    public void rowsRemovedBeforeTheFireDropTheStagedOrder() {
        DefaultTableModel model = regions();
        GroupableWrapperSorter sorter = new GroupableWrapperSorter(model);
        sorter.resort(0, -1, -1);
        // The staged order was built for three rows; removing 2q leaves two.
        model.removeRow(1);
        sorter.fireTableDataChanged();
        // After the fire the two remaining rows are still shown descending by region.
        assertEquals(Arrays.asList("3p", "1p"), regionsShown(sorter));
    }

    @Test
    public void directComparatorModelsCompareTheirOwnRows() {
        class Direct extends DefaultTableModel implements DirectComparator {
            Direct() {
                super(new Object[][] { { "a" }, { "bbb" }, { "cc" } }, new Object[] { "Name" });
            }

            public int compare(int column, int field, int row1, int row2) {
                // Rows are compared by the length of their string in that column; the field
                // argument is not used.
                return ((String) getValueAt(row1, column)).length() - ((String) getValueAt(row2, column)).length();
            }
        }
        Direct model = new Direct();
        GroupableWrapperSorter sorter = new GroupableWrapperSorter(model);
        sorter.resort(0, 1, -1);
        sorter.fireTableDataChanged();
        // Ascending by length: a (1), cc (2), bbb (3).
        assertEquals(Arrays.asList("a", "cc", "bbb"), regionsShown(sorter));
        // A change of the columns drops the sorting.
        model.addColumn("More");
        assertEquals(Arrays.asList("a", "bbb", "cc"), regionsShown(sorter));
    }
}

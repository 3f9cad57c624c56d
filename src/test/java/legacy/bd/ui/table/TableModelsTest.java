/*
 * Checks table models layered over a DefaultTableModel: a sorter under a row filter exported by
 * the tab writer, a column filter that picks columns by name and picks again when the columns
 * change, and a model that joins two tables side by side and forwards their events. calls() gives
 * four region rows with fixed column classes.
 */
package legacy.bd.ui.table;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The table models the result screens put between their data and their tables: rows filtered by
 * a value, columns filtered by name, two models side by side.
 */
public class TableModelsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static DefaultTableModel calls() {
        return new DefaultTableModel(new Object[][] {
            { true, "1p", 3 }, { false, "2q", 9 }, { true, "5q", 7 }, { true, "7p", 1 } },
            new Object[] { "Include", "Region", "Probes" }) {
            // Overridden because DefaultTableModel otherwise reports Object for every column.
            public Class<?> getColumnClass(int c) {
                return c == 0 ? Boolean.class : c == 1 ? String.class : Integer.class;
            }
        };
    }

    @Test
    public void exportsTheIncludedRowsOfASortedTable() throws Exception {
        // As the sample calls screen exports its regions.
        DefaultTableModel model = calls();
        TableSorter sorter = new TableSorter(model);
        // Sorts by column 2, Probes, descending: 9, 7, 3, 1.
        sorter.setSortingStatus(2, -1);
        // Keeps rows whose column 0 equals TRUE, dropping 2q and leaving 5q, 1p, 7p in sorted
        // order.
        FilteredTableModel included = new FilteredTableModel(sorter, 0, Boolean.TRUE);
        File file = folder.newFile("regions.txt");

        new TabDelimitedTableWriter().write(file, included);

        assertEquals("Include\tRegion\tProbes\ntrue\t5q\t7\ntrue\t1p\t3\ntrue\t7p\t1\n",
            new String(Files.readAllBytes(file.toPath()), "UTF-8").replace(System.lineSeparator(), "\n"));
        // The filter follows the underlying model: once 5q is excluded only 1p and 7p remain, 1p
        // first.
        model.setValueAt(false, 2, 0);
        assertEquals(2, included.getRowCount());
        assertEquals("1p", included.getValueAt(0, 1));
    }

    @Test
    public void hidesColumnsByNameAndChoosesAgainWhenTheColumnsChange() {
        DefaultTableModel model = calls();
        FilteredColumnTableModel shown = new FilteredColumnTableModel(model) {
            // Called with the underlying model; returns one flag for each of its columns.
            protected boolean[] showColumns(TableModel u) {
                boolean[] result = new boolean[u.getColumnCount()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = !"Include".equals(u.getColumnName(i));
                }
                return result;
            }
        };
        assertEquals(2, shown.getColumnCount());
        assertEquals("Probes", shown.getColumnName(1));
        // Shown column 1 is underlying column 2, so the write lands there.
        shown.setValueAt(4, 0, 1);
        assertEquals(4, model.getValueAt(0, 2));

        // Only the names move, the data stays: Include is now column 1 and is hidden, so shown
        // column 0 is named Region but still holds the booleans of underlying column 0.
        model.setColumnIdentifiers(new Object[] { "Region", "Include", "Probes" });
        assertEquals("Region", shown.getColumnName(0));
        assertEquals(true, shown.getValueAt(0, 0));
    }

    @Test
    public void joinsTwoModelsSideBySide() {
        DefaultTableModel left = calls();
        DefaultTableModel right = new DefaultTableModel(new Object[][] { { "a" }, { "b" }, { "c" }, { "d" } },
            new Object[] { "Genes" });
        // Left columns come first, then right; both tables have four rows.
        HorizontalConcatTableModel joined = new HorizontalConcatTableModel(left, right);
        final List<TableModelEvent> events = new ArrayList<TableModelEvent>();
        joined.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                events.add(e);
            }
        });

        assertEquals(4, joined.getColumnCount());
        assertEquals("Genes", joined.getColumnName(3));
        // Column 2 is the left table's Probes, keeping its Integer class.
        assertEquals(Integer.class, joined.getColumnClass(2));
        assertEquals("c", joined.getValueAt(2, 3));
        // Column 3 maps to column 0 of the right table, and the one change event reaches the
        // joined model's listener.
        joined.setValueAt("x", 1, 3);
        assertEquals("x", right.getValueAt(1, 0));
        assertEquals(1, events.size());

        // Adding a column to the right table grows the joined model to five columns and is
        // forwarded as an event whose first row is HEADER_ROW, Swing's signal that the table's
        // structure changed.
        right.addColumn("Score");
        assertEquals(5, joined.getColumnCount());
        assertEquals(TableModelEvent.HEADER_ROW, events.get(1).getFirstRow());
    }
}

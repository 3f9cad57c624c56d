/*
 * Exports a JXTable sorted descending by name with its id column hidden, with a header line and a
 * Long format, and compares the whole file text.
 */
package legacy.bd.ui.table;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SortOrder;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.swingx.JXTable;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Exports a table as the tabbed table viewer does: what the JXTable shows, with the viewer's
 * header and Long formatter; arrays comma-separated, nulls empty, tabs and line breaks as spaces.
 */
public class TabDelimitedTableWriterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Covers a tab and a line break inside names, a null Long, and an empty and a null array.
     */
    private static DefaultTableModel model() {
        return new DefaultTableModel(new Object[][] {
            { "b", 7L, new String[] { "x", "y" }, 1 },
            { "a\tc", null, new String[0], 2 },
            { "c\nd", 123L, null, 3 } }, new Object[] { "name", "count", "genes", "id" });
    }

    private static String read(File f) throws Exception {
        // Line separators become \n so the expected text is the same on every platform.
        return new String(Files.readAllBytes(f.toPath()), "UTF-8").replace(System.lineSeparator(), "\n");
    }

    @Test
    public void writesTheShownColumnsAndRowsInViewOrder() throws Exception {
        JXTable table = new JXTable(model());
        // Descending by name: "c\nd", then "b", then "a\tc".
        table.setSortOrder(0, SortOrder.DESCENDING);
        table.getColumnExt(3).setVisible(false);
        TabDelimitedTableWriter writer = new TabDelimitedTableWriter();
        writer.setHeader("Project\tTab");
        // %5d right-aligns Longs in five places: 123 as "  123", 7 as "    7"; the null count
        // stays empty.
        writer.addFormatter(Long.class, "%5d");
        File file = folder.newFile("t.txt");

        writer.write(file, table);

        // The empty array and the null array both give an empty field.
        assertEquals("Project\tTab\nname\tcount\tgenes\nc d\t  123\t\nb\t    7\tx,y\na c\t\t\n", read(file));
    }
}

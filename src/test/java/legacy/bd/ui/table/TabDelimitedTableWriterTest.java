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
 * Exports a table as the table views' export actions do: what the JXTable shows, with the
 * viewer's header and Long formatter.
 */
public class TabDelimitedTableWriterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static DefaultTableModel model() {
        return new DefaultTableModel(new Object[][] {
            { "b", 7L, new String[] { "x", "y" } },
            { "a\tc", null, new String[0] },
            { "c\nd", 123L, null } }, new Object[] { "name", "count", "genes" });
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8").replace(System.lineSeparator(), "\n");
    }

    @Test
    public void writesTheShownColumnsAndRowsInViewOrder() throws Exception {
        JXTable table = new JXTable(model());
        table.setSortOrder(0, SortOrder.DESCENDING);
        table.getColumnExt(1).setVisible(false);
        TabDelimitedTableWriter writer = new TabDelimitedTableWriter();
        writer.setHeader("Project\tTab");
        File file = folder.newFile("t.txt");

        writer.write(file, table);

        assertEquals("Project\tTab\nname\tgenes\nc d\t\nb\tx,y\na c\t\n", read(file));
    }

    @Test
    public void writesTheWholeModelWithFormattersAndArrays() throws Exception {
        TabDelimitedTableWriter writer = new TabDelimitedTableWriter();
        writer.addFormatter(Long.class, "%5d");
        File file = folder.newFile("m.txt");

        writer.write(file, model());

        assertEquals("name\tcount\tgenes\nb\t    7\tx,y\na c\t\t\nc d\t  123\t\n", read(file));
    }
}

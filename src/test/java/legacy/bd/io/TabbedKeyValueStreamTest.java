/*
 * Tests tab-separated tables: TabbedIO writes rows of column maps under a header, and
 * TabbedKeyValueStream reads the header in its constructor, checks required columns there, then
 * yields one map per row. Fields come back trimmed, short rows are padded with "", and the header
 * helpers check names by set or by order.
 */
package legacy.bd.io;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;
import legacy.bd.util.Maps;

/** Tab-delimited tables written by TabbedIO and read back row by row as column maps. */
public class TabbedKeyValueStreamTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Map<String, String> row(String name, String value) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("Name", name);
		m.put("Value", value);
		return m;
	}

	@Test
	public void saveAndReadBack() throws Exception {
		File f = tmp.newFile("t.txt");
		// The second row's padded name and empty value test trimming and empty fields.
		TabbedIO.save(f, Arrays.asList(row("a", "1.5"), row(" b ", "")), new String[] { "Name", "Value" });
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : new TabbedKeyValueStream(f, new String[] { "Value" }))
			rows.add(r);
		assertEquals(2, rows.size());
		assertEquals(row("a", "1.5"), rows.get(0));
		assertEquals(row("b", ""), rows.get(1)); // fields are trimmed
	}

	/** Leading "#" remarks are skipped before the header; short rows fill missing columns with "". */
	@Test
	public void remarksAndShortRows() throws Exception {
		File f = tmp.newFile("r.txt");
		FileWriter w = new FileWriter(f);
		w.write("#made by test\n#second\nName\tValue\tExtra\nx\t2\n");
		w.close();
		TabbedKeyValueStream s = new TabbedKeyValueStream(f, true);
		// Columns are indexed from 0 in header order, so 2 is the third name.
		assertEquals("Extra", s.getColumnAt(2));
		Map<String, String> r = s.iterator().next();
		assertEquals("", r.get("Extra"));
		assertEquals("2", r.get("Value"));
		// A second iterator() continues where the first stopped rather than rereading the file, so
		// after the only row nothing is left.
		assertFalse(s.iterator().hasNext());
	}

	@Test
	public void headerChecks() throws Exception {
		// Maps each name to its position: "B" to 0, "A" to 1.
		Map<String, Integer> header = Maps.indexMap(new String[] { "B", "A" });
		// STRICT_SET accepts the same names in any order; STRICT_SEQ rejects the swap and names
		// the position and the expected column.
		TabbedIO.verifyHeader(TabbedIO.STRICT_SET, header, new String[] { "A", "B" });
		try {
			TabbedIO.verifyHeader(TabbedIO.STRICT_SEQ, header, new String[] { "A", "B" });
			fail();
		} catch (DataCheckException expected) {
			assertTrue(expected.getMessage().contains("at 1 must be \"A\""));
		}
		try {
			// An extra header column not in the expected list also fails the set check.
			TabbedIO.verifyHeader(TabbedIO.STRICT_SET, header, new String[] { "A" });
			fail();
		} catch (DataCheckException expected) {
		}
		File f = tmp.newFile("h.txt");
		// With no rows the file still holds a "Name" header, so opening it fails on the missing
		// "Value", quoted in the message.
		TabbedIO.save(f, new ArrayList<Map<String, String>>(), new String[] { "Name" });
		try {
			new TabbedKeyValueStream(f, new String[] { "Value" });
			fail();
		} catch (CompletionException expected) {
			assertTrue(expected.getMessage().contains("\"Value\""));
		}
		// Fields are counted from 0 on the tabs; an index past the end gives null, and a missing
		// field gives -1 from indexOf.
		assertEquals("b", TabbedIO.get("a\tb", 1));
		assertNull(TabbedIO.get("a\tb", 2));
		assertEquals(1, TabbedIO.indexOf("a\tb", "b"));
		assertEquals(-1, TabbedIO.indexOf("a\tb", "c"));
	}
}

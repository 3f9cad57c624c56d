/*
 * Tests BluefuseKeyValueStream on small export files. The first test reads chosen columns from the
 * rows after the header line, keeping only rows that pass a filter. The second checks that a file
 * without an ID column is refused when the stream is constructed.
 */
package legacy.bd.nexus.io;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;

/**
 * A BlueFuse export: the header block is skipped up to the line naming both ID and NAME, and the
 * columns the loader needs are read from the rows after it.
 */
public class BluefuseKeyValueStreamTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String... lines) throws IOException {
		File f = tmp.newFile();
		PrintWriter w = new PrintWriter(f);
		for (String l : lines) w.println(l);
		w.close();
		return f;
	}

	@Test
	public void rowsAfterTheHeaderAreReadByColumn() throws IOException {
		// "ID\tdescription only" has ID but no NAME, so the header is the ROW/COL line after the
		// blank line.
		File f = write("BlueFuse export", "ID\tdescription only", "",
			"ROW\tCOL\tID\tNAME\tAMPCH1\tAMPCH2\tFLAG",
			"1\t1\tp1\tRP11-1\t100.5\t90\tA",
			"1\t2\tp2\tRP11-2\t80\t85\tE",
			"1\t3\t\tRP11-3\t70\t75\tA");
		// The filter keeps rows with a non-empty ID, which drops the RP11-3 row.
		Fun<Map<String, String>, Boolean> withId = new Fun<Map<String, String>, Boolean>() {
			public Boolean eval(Map<String, String> row) {
				return row.get("ID").length() > 0;
			}
		};
		// Only the requested columns are returned, each as a list of raw strings in row order, so
		// "100.5" is not parsed.
		Map<String, List<String>> cols = new BluefuseKeyValueStream(f)
			.readStream(new HashSet<String>(Arrays.asList("ID", "AMPCH1", "FLAG")), withId);
		assertEquals(Arrays.asList("p1", "p2"), cols.get("ID"));
		assertEquals(Arrays.asList("100.5", "80"), cols.get("AMPCH1"));
		assertEquals(Arrays.asList("A", "E"), cols.get("FLAG"));
	}

	@Test
	public void otherFilesAreRefused() throws IOException {
		try {
			// The stream constructor itself throws, before readStream is called.
			new BluefuseKeyValueStream(write("ROW\tCOL\tNAME\tAMPCH1", "1\t1\tRP11-1\t100"));
			fail();
		} catch (CompletionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not a BlueFuse export"));
		}
	}
}

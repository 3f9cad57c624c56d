/*
 * Reads an ImaGene-style text file through ImaGeneProbeValueReader, applying local background
 * correction. One test checks which rows survive and which values they get. The other checks the
 * error raised when the file lacks a column the reader needs.
 */
package legacy.bd.nexpr.operations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;

import legacy.bd.nexcommon.operations.LocalBackgroundCorrection;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Triple;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImaGeneProbeValueReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Wraps the given header and rows in the block markers the reader expects before the raw data,
	 * and returns the file's path.
	 */
	private String file(String header, String... rows) throws Exception {
		File f = tmp.newFile();
		FileWriter w = new FileWriter(f);
		w.write("Begin Header\nEnd Header\nBegin Raw Data\n" + header + "\n");
		for (String r : rows)
			w.write(r + "\n");
		w.close();
		return f.getPath();
	}

	/**
	 * The first argument is the data type name, which appears in error messages. The next two are
	 * the signal and background columns that the correction subtracts.
	 */
	private ImaGeneProbeValueReader reader() {
		return new ImaGeneProbeValueReader("ImaGene Single Channel", "Signal Mean", "Background Mean",
				new LocalBackgroundCorrection());
	}

	@Test
	public void emptyCellsReadAsZeroAndRowsWithoutGeneAreDropped() throws Exception {
		String path = file("Field\tMeta Row\tMeta Column\tRow\tColumns\tGene ID\tFlag\tSignal Mean\tBackground Mean",
				"A\t1\t1\t1\t1\tg1\t0\t100\t10",
				"A\t1\t1\t1\t2\t\t0\t200\t20",
				"A\t1\t1\t1\t3\tg3\t0\t\t30",
				"A\t1\t1\t2\t1\tg4\t1\tx\t5");
		Triple<String[], String[], double[]> r = reader().getChannelProbeValue(path);
		assertArrayEquals(new String[] { "g1", "g3" }, r.first);
		// Local correction subtracts background from signal: 100 - 10 = 90 for g1. For g3 the
		// empty signal cell counts as 0, so 0 - 30 = -30. The row with no gene ID is gone, and so
		// is g4, whose flag is 1 and whose signal is not a number.
		assertArrayEquals(new double[] { 90, -30 }, r.third, 1e-9);
		assertEquals(2, r.second.length);
	}

	@Test
	public void missingColumnsAreNamedWithTheDataType() throws Exception {
		// This header has no Flag column, so the reader must refuse the file. The message names
		// the missing columns in brackets and the data type in quotes.
		String path = file("Field\tMeta Row\tMeta Column\tRow\tColumn\tGene ID\tSignal Mean\tBackground Mean",
				"A\t1\t1\t1\t1\tg1\t100\t10");
		try {
			reader().getChannelProbeValue(path);
			fail("a file without the Flag column was read");
		} catch (CompletionException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Missing column(s) [Flag] of data type \"ImaGene Single Channel\""));
		}
	}
}

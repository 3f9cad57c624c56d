/*
 * Tests CelData on a version 3 text CEL of 3 columns by 2 rows. It checks the chip type read from
 * the DatHeader, the grid size, and the intensities in the MEAN column stored row by row with x
 * varying fastest.
 */
package legacy.bd.nexus.io.affycel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads a small text CEL file (version 3) through CelData.
 */
public class CelDataTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsIntensitiesAndChipType() throws Exception
	{
		File cel = folder.newFile("sample.CEL");
		Files.write(cel.toPath(), ("[CEL]\nVersion=3\n\n[HEADER]\nCols=3\nRows=2\n"
			+ "DatHeader=[0..46221]  Test-Chip:CLS=3 RWS=2 XIN=3  YIN=3  VE=17 \u0014 Test-Chip.1sq \u0014 6\n"
			+ "Algorithm=Percentile\n\n[INTENSITY]\nNumberCells=6\nCellHeader=X\tY\tMEAN\tSTDV\tNPIXELS\n"
			+ "  0\t  0\t10.0\t1.0\t25\n  1\t  0\t11.5\t1.0\t25\n  2\t  0\t12.0\t1.0\t25\n"
			+ "  0\t  1\t20.0\t1.0\t25\n  1\t  1\t21.0\t1.0\t25\n  2\t  1\t22.25\t1.0\t25\n\n[MASKS]\nNumberCells=0\n")
			.getBytes("ISO-8859-1"));

		CelData data = new CelData(cel);

		assertEquals("Test-Chip", data.chipType);
		assertEquals(2, data.rows);
		assertEquals(3, data.cols);
		assertArrayEquals(new float[] { 10f, 11.5f, 12f, 20f, 21f, 22.25f }, data.probes, 0f);
		// value(2,1) is index 1*3+2=5 in probes, which is 22.25.
		assertEquals(22.25, data.value(2, 1), 0);
	}
}

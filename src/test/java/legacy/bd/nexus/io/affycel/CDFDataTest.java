/*
 * Tests CDFData on a text CDF with a QC section and two units: a copy-number unit of one block and
 * a SNP unit of two blocks. It checks the chip name, the probe set names in unit order, the
 * perfect-match cell indices for allele A and B, and the unit kinds.
 */
package legacy.bd.nexus.io.affycel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads a small text CDF file through CDFData: one copy-number probe set of one group and one SNP
 * probe set of two groups, with perfect- and mismatch cells.
 */
public class CDFDataTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String CELL_HEADER
		= "CellHeader=X\tY\tPROBE\tFEAT\tQUAL\tEXPOS\tPOS\tCBASE\tPBASE\tTBASE\tATOM\tINDEX\n";

	/**
	 * The last field is the cell index y*10+x for this 10-column chip, so cell (3,2) is 23. pbase
	 * and tbase set whether a cell is a perfect match.
	 */
	private static String cell(int n, int x, int y, char pbase, char tbase)
	{
		return "Cell" + n + "=" + x + "\t" + y + "\tN\tcontrol\tCN_1\t0\t13\tA\t" + pbase + "\t" + tbase + "\t0\t" + (y * 10 + x) + "\n";
	}

	@Test
	public void readsProbeSetsAndPerfectMatchCells() throws Exception
	{
		File cdf = folder.newFile("Test-Chip.CDF");
		// The text is encoded as ISO-8859-1.
		Files.write(cdf.toPath(), ("[CDF]\nVersion=GC3.0\n\n[Chip]\nName=Test-Chip\nRows=10\nCols=10\nNumberOfUnits=2\nMaxUnit=2\nNumQCUnits=1\n\n"
			+ "[QC1]\nType=1\nNumberCells=1\nCellHeader=X\tY\tPROBE\tPLEN\tATOM\tINDEX\tMATCH\tBG\nCell1=0\t0\tN\t25\t0\t0\t0\t0\n\n"
			+ "[Unit0]\nName=NONE\nDirection=1\nNumAtoms=2\nNumCells=2\nUnitNumber=0\nUnitType=3\nNumberBlocks=1\n\n"
			+ "[Unit0_Block1]\nName=CN_0001\nBlockNumber=1\nNumAtoms=2\nNumCells=2\nStartPosition=0\nStopPosition=1\n" + CELL_HEADER
			+ cell(1, 3, 2, 'a', 't') + cell(2, 4, 2, 'c', 'g') + "\n"
			+ "[Unit1]\nName=SNP_0001\nDirection=2\nNumAtoms=2\nNumCells=4\nUnitNumber=1\nUnitType=2\nNumberBlocks=2\n\n"
			+ "[Unit1_Block1]\nName=SNP_0001\nBlockNumber=1\nNumAtoms=1\nNumCells=2\nStartPosition=0\nStopPosition=0\n" + CELL_HEADER
			+ cell(1, 5, 5, 'G', 'C') + cell(2, 6, 5, 'G', 'G') + "\n"
			+ "[Unit1_Block2]\nName=SNP_0001\nBlockNumber=2\nNumAtoms=1\nNumCells=2\nStartPosition=0\nStopPosition=0\n" + CELL_HEADER
			+ cell(1, 7, 9, 't', 'a') + cell(2, 8, 9, 't', 't') + "\n").getBytes("ISO-8859-1"));

		CDFData data = new CDFData(cdf);

		assertEquals("Test-Chip", data.chipType);
		assertEquals(Arrays.asList("CN_0001", "SNP_0001"), data.probeSetNames);
		// Perfect matches have complementary bases in either case: a/t and c/g in Unit0 give 23
		// and 24. In Unit1, G/C (55) is the match in block 1 and t/a (97) in block 2, while G/G
		// and t/t are mismatches.
		assertArrayEquals(new int[] { 23, 24 }, data.perfectMatchProbesA.get(0));
		// Unit0 has UnitType 3 and Unit1 has UnitType 2.
		assertTrue(data.isCopyNumber(0));
		assertArrayEquals(new int[] { 55 }, data.perfectMatchProbesA.get(1));
		assertArrayEquals(new int[] { 97 }, data.perfectMatchProbesB.get(1));
		assertTrue(data.isSnp(1));
	}
}

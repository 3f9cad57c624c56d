package legacy.bd.nexpr.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.nexpr.ExpArrayType;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.analysis.ExpArrayDPStream;
import legacy.bd.nexpr.settings.ExpProcessingTypes;
import legacy.bd.nexpr.ui.results.ExprProjects;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Triple;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Processes text CEL files (version 3) the way the program does for "Affymetrix CEL" arrays:
 * background correction against the mismatch cells, one quantile profile for all arrays, median
 * polish per probe set. The chip's probe sequences and the affinity weights lie where the program
 * looks, under ArrayTypes in the working directory; the test removes them after.
 */
public class AffyCelExpProcessTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private static final String CHIP = "TcelChip";
	/**
	 * ROWS = 2 × 8 × 5 / 10 = 8. Forty probes, each with a perfect-match and a mismatch cell, fill
	 * a grid 10 wide.
	 */
	private static final int SETS = 8, PROBES = 5, COLS = 10, ROWS = 2 * SETS * PROBES / COLS;
	private final File vendorDir = new File(ExpArrayType.ARR_TYPES + "/mRNA/Affymetrix").getAbsoluteFile();
	private final File chipDir = new File(vendorDir, CHIP);

	@After
	public void removeType() {
		new File(chipDir, "sequences.txt").delete();
		// The affinities lie in the vendor folder, outside the chip folder. Deleting them first
		// lets the walk below remove the vendor folder too.
		new File(vendorDir, "affinities.txt").delete();
		// Up to ArrayTypes, each folder left empty goes.
		for (File f = chipDir; f.delete() && !f.getName().equals(ExpArrayType.ARR_TYPES); f = f.getParentFile());
	}

	/** Cell (x, y) of probe k is its perfect match; the cell below it is its mismatch. */
	private void writeChip(Random r) throws Exception {
		chipDir.mkdirs();
		List<String> seqs = new ArrayList<String>(Arrays.asList("Probe Set ID\tProbe X\tProbe Y\tProbe Sequence"));
		for (int k = 0; k < SETS * PROBES; k++) {
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < 25; i++) s.append("ACGT".charAt(r.nextInt(4)));
			// Probe k sits at x = k % 10, y = 2 × (k / 10), so each row of ten perfect matches has
			// its mismatches on the row below. Five consecutive probes make one set.
			seqs.add("ps" + (k / PROBES) + "\t" + (k % COLS) + "\t" + 2 * (k / COLS) + "\t" + s);
		}
		Files.write(new File(chipDir, "sequences.txt").toPath(), seqs);
		List<String> aff = new ArrayList<String>();
		for (int b = 0; b < 4; b++) {
			StringBuilder line = new StringBuilder();
			// There are four lines of 25 weights, matching the 25-base sequences.
			for (int i = 0; i < 25; i++) line.append(i == 0 ? "" : "\t").append((float) (0.1 * r.nextGaussian()));
			aff.add(line.toString());
		}
		Files.write(new File(vendorDir, "affinities.txt").toPath(), aff);
	}

	/** A text CEL file whose cells are scaled by scale, the cells of probe set 0 further by boost. */
	private File writeCel(String name, String chip, Random r, double scale, double boost) throws Exception {
		StringBuilder cells = new StringBuilder();
		float[] v = new float[ROWS * COLS];
		for (int k = 0; k < SETS * PROBES; k++) {
			// The index of (x, y) is y × COLS + x. For k = 13 that is 2 × 10 + 3 = 23, and its
			// mismatch is 33.
			int pm = 2 * (k / COLS) * COLS + k % COLS;
			double mm = 40 + 20 * r.nextDouble();
			// Set j sits about 2^(6 + 0.7j): ps0 near 64, ps7 near 2^10.9, so the sets have a
			// known order.
			double signal = Math.pow(2, 6 + 0.7 * (k / PROBES)) * Math.exp(0.3 * r.nextGaussian());
			// The perfect match is mismatch plus 10 plus signal. Boost multiplies only the signal
			// of ps0 (k < 5).
			v[pm] = (float) (scale * (mm + 10 + signal * (k < PROBES ? boost : 1)));
			v[pm + COLS] = (float) (scale * mm);
		}
		for (int i = 0; i < v.length; i++) cells.append(i % COLS + "\t" + i / COLS + "\t" + v[i] + "\t1.0\t25\n");
		File cel = tmp.newFile(name + ".CEL");
		// The chip name in DatHeader is checked against the descriptor's array type; the refusal
		// test writes another name here.
		Files.write(cel.toPath(), ("[CEL]\nVersion=3\n\n[HEADER]\nCols=" + COLS + "\nRows=" + ROWS + "\n"
			+ "DatHeader=[0..46221]  " + chip + ":CLS=" + COLS + " RWS=" + ROWS + " XIN=3  YIN=3  VE=17 \u0014 " + chip + ".1sq \u0014 6\n"
			+ "Algorithm=Percentile\n\n[INTENSITY]\nNumberCells=" + v.length + "\nCellHeader=X\tY\tMEAN\tSTDV\tNPIXELS\n"
			+ cells + "\n[MASKS]\nNumberCells=0\n").getBytes("ISO-8859-1"));
		return cel;
	}

	private NexprProject project(Random r) throws Exception {
		writeChip(r);
		NexprProject p = ExprProjects.open(tmp.newFolder("proj"), null, null);
		p.setProjectType("mRNA"); // as the new-project dialog does
		return p;
	}

	private static ExpArray add(NexprProject p, String name, File cel) {
		Map<String, String> aux = new HashMap<String, String>();
		// This matches the vendor and chip folders the chip files are written to.
		aux.put(ExpArray.ARRAY_TYPE, "Affymetrix/" + CHIP);
		Map<String, String> params = new HashMap<String, String>();
		params.put("File", cel.getPath());
		params.put(ExpArray.CH1_SAMPLE, name);
		p.addArray(new DataDescriptor(name, "Affymetrix CEL", aux, params));
		return p.getArray(name);
	}

	@Test
	public void brighterProbeSetComesOutHigherAndArraysShareOneDistribution() throws Exception {
		// One Random feeds the chip and then each CEL in turn, so reordering the calls changes all
		// the data.
		Random r = new Random(5);
		// a2's ps0 signal is boosted 8 times, 3 in log2. The check below asks only 1.5 above the
		// other arrays.
		NexprProject p = project(r);
		// a2 is scanned twice as bright all over, and its probe set ps0 eight times brighter still
		List<ExpArray> arrays = Arrays.asList(add(p, "a1", writeCel("a1", CHIP, r, 1, 1)),
				add(p, "a2", writeCel("a2", CHIP, r, 2, 8)), add(p, "a3", writeCel("a3", CHIP, r, 1, 1)));

		ExpProcessingTypes.getDefaultProcessingType("Affymetrix CEL").getProcess().run(arrays, new AbsorbingProgressDone());

		float[][] vals = new float[3][];
		for (int a = 0; a < 3; a++) {
			assertTrue(arrays.get(a).isProcessed());
			Triple<String[], float[], float[]> loaded = ExpArrayDPStream.loadOriginalValues(arrays.get(a));
			assertArrayEquals(new String[] { "ps0", "ps1", "ps2", "ps3", "ps4", "ps5", "ps6", "ps7" }, loaded.first);
			vals[a] = loaded.second;
		}
		// log2 values: ps0 stands well above on a2 and the sets keep their order on a1
		assertTrue(Arrays.toString(vals[1]), vals[1][0] > vals[0][0] + 1.5 && vals[1][0] > vals[2][0] + 1.5);
		// The sets step 0.7 log2 apart, so ps7 stands 2.1 above ps4, and ps4 2.1 above ps1.
		assertTrue(Arrays.toString(vals[0]), vals[0][7] > vals[0][4] && vals[0][4] > vals[0][1]);
		// a2's overall brightness is gone: the arrays end on one distribution
		float[] sorted1 = vals[0].clone(), sorted2 = vals[1].clone();
		Arrays.sort(sorted1);
		Arrays.sort(sorted2);
		// The eight sorted values per array must agree within 0.5 log2, although a2 was scanned at
		// twice the scale.
		for (int q = 0; q < SETS; q++) assertEquals("quantile " + q, sorted1[q], sorted2[q], 0.5);
	}

	@Test
	public void celOfAnotherChipThanTheDescriptorNamesIsRefused() throws Exception {
		Random r = new Random(5);
		NexprProject p = project(r);
		List<ExpArray> arrays = Arrays.asList(add(p, "a1", writeCel("a1", "OtherChip", r, 1, 1)));
		try {
			ExpProcessingTypes.getDefaultProcessingType("Affymetrix CEL").getProcess().run(arrays, new AbsorbingProgressDone());
			fail("a cel of another chip was processed");
		} catch (CompletionException e) {
			assertEquals("Mismatch between descriptor array type and cel array type in array a1.  In descriptor it is "
					+ CHIP + " but the cel is OtherChip.", e.getMessage());
		}
		// A refused array stays unprocessed.
		assertFalse(arrays.get(0).isProcessed());
	}
}

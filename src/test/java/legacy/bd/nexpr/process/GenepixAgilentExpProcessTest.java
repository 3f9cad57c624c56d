package legacy.bd.nexpr.process;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.nexpr.ExpArrayType;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.analysis.ExpArrayDPStream;
import legacy.bd.nexpr.settings.ExpProcessingType;
import legacy.bd.nexpr.settings.ExpProcessingTypes;
import legacy.bd.nexpr.ui.results.ExprProjects;
import legacy.bd.util.Triple;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Processes two- and single-channel GenePix and Agilent Feature Extractor result files through the data types the program
 * offers, with their default steps (flag removal, no normalization, no replicate combining), and
 * reads back the per-probe log2 values of each channel. The chip's annotations lie where the
 * program looks, under ArrayTypes in the working directory; the test removes them after.
 */
public class GenepixAgilentExpProcessTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final File chipDir = new File(ExpArrayType.ARR_TYPES + "/mRNA/Tvendor/Tchip").getAbsoluteFile();

	private NexprProject p;

	@Before
	public void openProject() throws Exception {
		chipDir.mkdirs();
		Files.write(new File(chipDir, "annotations.txt").toPath(), Arrays.asList("Probe", "p1", "p2", "p3", "p4"));
		p = ExprProjects.open(tmp.newFolder("proj"), null, null);
		p.setProjectType("mRNA");
	}

	@After
	public void removeType() {
		// The annotations go first, else the chip folder is not empty and the walk below stops at
		// once.
		new File(chipDir, "annotations.txt").delete();
		for (File f = chipDir; f.delete() && !f.getName().equals(ExpArrayType.ARR_TYPES); f = f.getParentFile());
	}

	/** Processes one file as the given data type and returns probes, channel 1 and channel 2 values. */
	private Triple<String[], float[], float[]> process(ExpProcessingType type, String text, String ch2) throws Exception {
		File f = tmp.newFile("a1.txt");
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		Map<String, String> aux = new HashMap<String, String>();
		aux.put(ExpArray.ARRAY_TYPE, "Tvendor/Tchip");
		Map<String, String> params = new HashMap<String, String>();
		params.put("File", f.getPath());
		params.put(ExpArray.CH1_SAMPLE, "S1");
		// Only two-channel types get a second sample; a null ch2 marks a single-channel file.
		if (ch2 != null) params.put(ExpArray.CH2_SAMPLE, ch2);
		p.addArray(new DataDescriptor("a1", type.getName(), aux, params));
		List<ExpArray> arrays = Arrays.asList(p.getArray("a1"));
		type.getProcess().run(arrays, new AbsorbingProgressDone());
		return ExpArrayDPStream.loadOriginalValues(arrays.get(0));
	}

	@Test
	public void genepixCorrectsEachChannelForBackgroundAndDropsFlaggedAndIncompleteRows() throws Exception {
		ExpProcessingType type = ExpProcessingTypes.getDefaultProcessingType("GenePix");
		// Local subtracts each channel's background, as the expected values assume.
		type.getStepAdapter("Background Correction").setOperationType("Local");
		Triple<String[], float[], float[]> r = process(type, "ATF\t1.0\n1\t7\n\"Type=GenePix Results 3\"\n"
				+ "\"Block\"\t\"ID\"\t\"F635 Mean\"\t\"B635 Mean\"\t\"F532 Mean\"\t\"B532 Mean\"\t\"Flags\"\n"
				+ "1\t\"p1\"\t1040\t16\t272\t16\t0\n"
				+ "1\t\"p2\"\t528\t16\t4112\t16\t-50\n" // flagged bad
				+ "1\t\t528\t16\t4112\t16\t0\n" // no ID
				+ "1\t\"p4\"\tError\t16\t4112\t16\t0\n" // no red signal
				+ "1\t\"p3\"\t80\t16\t144\t16\t0\n", "S2");
		// Rows keep file order. p1 red 1040 - 16 = 1024 gives log2 10 and green 272 - 16 = 256
		// gives 8; p3 gives 64 and 128, that is 6 and 7. p2 (flags -50), the row without an ID and
		// p4 (red "Error") are dropped.
		assertArrayEquals(new String[] { "p1", "p3" }, r.first);
		// 635 (red) is channel 1, 532 (green) channel 2, both log2 of foreground less background
		assertArrayEquals(new float[] { 10, 6 }, r.second, 1e-5f);
		assertArrayEquals(new float[] { 8, 7 }, r.third, 1e-5f);
	}

	/**
	 * The columns after ProbeName are green and red processed signal, then saturation and
	 * non-uniform-outlier flags per color. Feature rows start with DATA.
	 */
	private static final String FE_HEAD = "TYPE\ttext\tfloat\nFEPARAMS\tScan_ScannerName\nDATA\tx\n*\n"
			+ "FEATURES\tProbeName\tgProcessedSignal\trProcessedSignal\tgIsSaturated\trIsSaturated\tgIsFeatNonUnifOL\trIsFeatNonUnifOL\n";

	@Test
	public void agilentTwoChannelMarksEachChannelsFlaggedSpotsMissing() throws Exception {
		// Channel 1 is red: p1 16 gives 4 and p4 128 gives 7; green p1 4 gives 2, p3 2 gives 1 and
		// p4 32 gives 5. p2 is saturated in both, and p3 is non-uniform in red only, so only its
		// red is missing.
		Triple<String[], float[], float[]> r = process(ExpProcessingTypes.getDefaultProcessingType("Agilent FE"), FE_HEAD
				+ "DATA\tp1\t4\t16\t0\t0\t0\t0\n"
				+ "DATA\tp2\t8\t32\t1\t1\t0\t0\n" // saturated in both
				+ "DATA\tp3\t2\t64\t0\t0\t0\t1\n" // red non-uniform only
				+ "DATA\tp4\t32\t128\t0\t0\t0\t0\n", "S2");
		// a flagged channel stays in place as missing
		assertArrayEquals(new String[] { "p1", "p2", "p3", "p4" }, r.first);
		assertArrayEquals(new float[] { 4, Float.NaN, Float.NaN, 7 }, r.second, 1e-5f); // red
		assertArrayEquals(new float[] { 2, Float.NaN, 1, 5 }, r.third, 1e-5f); // green
	}

	@Test
	public void agilentSingleChannelReadsGreenAndMarksItsFlaggedSpotsMissing() throws Exception {
		ExpProcessingType type = ExpProcessingTypes.getDefaultProcessingType("Agilent FE Single Channel");
		// Normalization off keeps the file's own log2 values.
		type.getStepAdapter("Normalization").setOperationType("None");
		Triple<String[], float[], float[]> r = process(type, FE_HEAD
				+ "DATA\tp1\t4\t16\t0\t1\t0\t0\n" // red flag does not count
				+ "DATA\tp2\t8\t32\t0\t0\t1\t0\n"
				+ "DATA\tp3\t2\t64\t\t0\t0\t0\n", null); // empty flag: not flagged
		// Only green counts: p1 4 gives 2 despite its red flag, p2 is missing for its green
		// outlier flag, and p3 2 gives 1 with an empty saturation cell.
		assertArrayEquals(new String[] { "p1", "p2", "p3" }, r.first);
		assertArrayEquals(new float[] { 2, Float.NaN, 1 }, r.second, 1e-5f);
	}

	@Test
	public void genepixSingleChannelFallsBackToGreenAndAveragesReplicateProbesInLog2() throws Exception {
		ExpProcessingType type = ExpProcessingTypes.getDefaultProcessingType("Genepix Single Channel");
		type.getStepAdapter("Normalization").setOperationType("None");
		type.getStepAdapter("Combine Replicates Within Array").setOperationType("Mean");
		// Only green columns are present, and with this type's defaults the values come out as
		// log2 of the foreground alone. p1's replicates 16 and 64 give (4 + 6) / 2 = 5, not log2
		// of the raw mean 40. p2, flagged -100, stays as missing, and p3 8 gives 3.
		Triple<String[], float[], float[]> r = process(type, "ATF\t1.0\n0\t5\nID\tF532 Mean\tB532 Mean\tFlags\n"
				+ "p1\t16\t1\t0\np2\t32\t1\t-100\np1\t64\t1\t0\np3\t8\t1\t0\n", null);
		assertArrayEquals(new String[] { "p1", "p2", "p3" }, r.first);
		assertArrayEquals(new float[] { 5, Float.NaN, 3 }, r.second, 1e-5f);
	}

	@Test
	public void rmaExpressTakesTheArraysOwnColumnNotALongerNameSharingItsStart() throws Exception {
		// Both column names start with "a1", and array a1 must take a1.CEL (5), not a10.CEL (3).
		// The value is taken as written.
		Triple<String[], float[], float[]> r = process(ExpProcessingTypes.getDefaultProcessingType("RMAExpress Results"),
				"Probe\ta10.CEL\ta1.CEL\np1\t3\t5\n", null);
		assertArrayEquals(new float[] { 5 }, r.second, 1e-5f);
	}
}

/*
 * Writes the custom type file and a chip annotation folder before each test, then removes both
 * after it. Each test processes one small text file as an array of one custom type through that
 * type's default process and reads back the stored per-probe values. The file must exist before
 * ExpProcessingTypes looks a type up. This is why the last test rewrites it before calling
 * process.
 */
package legacy.bd.nexpr.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
import legacy.bd.nexpr.settings.custom.CustomDataTypes;
import legacy.bd.nexpr.ui.results.ExprProjects;
import legacy.bd.util.Triple;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * User-defined data types, read by the program from ne_customdatatypes.txt in the working directory,
 * become two- or single-channel types of the type list and read a small text file through their
 * named columns. The test writes that file and the chip's annotations and removes them after.
 */
public class CustomExpProcessTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * A relative path, so the types file lands in the working directory and must be deleted after
	 * each test.
	 */
	private final File types = new File(CustomDataTypes.CUSTOM_DATA_TYPE_FILE);
	private final File chipDir = new File(ExpArrayType.ARR_TYPES + "/mRNA/Tcustom/Tchip").getAbsoluteFile();
	private NexprProject p;

	@Before
	public void writeTypes() throws Exception {
		// Two reads Red as experiment and Green as control, and its header line is the one
		// starting with ID. Multi takes its signal column from the array's name. Ratio reads a log
		// ratio column LR, and its files in these tests have their column header on the second
		// line.
		Files.write(types.toPath(), Arrays.asList(
				"Data Type\tProbe\tExperiment RawSignal\tControl RawSignal\tLogRatio\tStructure\tHeader Starts",
				"Two\tID\tRed\tGreen\t\t\tID",
				"Multi\tID\t\t\t\tMultiple\t",
				"Ratio\tProbe\t\t\tLR\t\t2"));
		chipDir.mkdirs();
		// Only probes listed here belong to the chip: p1 to p3.
		Files.write(new File(chipDir, "annotations.txt").toPath(), Arrays.asList("Probe", "p1", "p2", "p3"));
		p = ExprProjects.open(tmp.newFolder("proj"), null, null);
		p.setProjectType("mRNA");
	}

	@After
	public void removeTypes() {
		types.delete();
		new File(chipDir, "annotations.txt").delete();
		// Climbs from the chip folder, deleting each folder while deletion succeeds, meaning while
		// it is empty. It stops once ArrayTypes itself has been tried.
		for (File f = chipDir; f.delete() && !f.getName().equals(ExpArrayType.ARR_TYPES); f = f.getParentFile());
	}

	/** Processes the text as array "name" of the given custom type; returns probes and both channels. */
	private Triple<String[], float[], float[]> process(String typeName, String name, String text, boolean twoChannel) throws Exception {
		ExpProcessingType type = ExpProcessingTypes.getDefaultProcessingType(typeName);
		// Two signal columns make a two-channel type; Multi and Ratio have one channel.
		assertEquals(twoChannel ? 2 : 1, type.channelCount());
		// With normalization off, a single-channel type returns the file's values untouched apart
		// from the log2 step.
		if (!twoChannel) type.getStepAdapter("Normalization").setOperationType("None");
		File f = tmp.newFile(name + ".txt");
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		Map<String, String> aux = new HashMap<String, String>();
		// This names the chip folder written in the setup, Tcustom/Tchip under mRNA.
		aux.put(ExpArray.ARRAY_TYPE, "Tcustom/Tchip");
		Map<String, String> params = new HashMap<String, String>();
		params.put("File", f.getPath());
		params.put(ExpArray.CH1_SAMPLE, "S1");
		if (twoChannel) params.put(ExpArray.CH2_SAMPLE, "S2");
		p.addArray(new DataDescriptor(name, type.getName(), aux, params));
		List<ExpArray> arrays = Arrays.asList(p.getArray(name));
		type.getProcess().run(arrays, new AbsorbingProgressDone());
		return ExpArrayDPStream.loadOriginalValues(arrays.get(0));
	}

	@Test
	public void twoChannelTypeReadsItsSignalColumnsFromTheMarkedHeaderLine() throws Exception {
		// The two lines before the ID line are skipped. Red 1024 and 8 give log2 values 10 and 3;
		// Green 4 and 64 give 2 and 6.
		Triple<String[], float[], float[]> r = process("Two", "a1", "Scanner x\nnotes\n"
				+ "ID\tGreen\tRed\n" + "p1\t4\t1024\n" + "p2\t64\t8\n", true);
		assertArrayEquals(new String[] { "p1", "p2" }, r.first);
		assertArrayEquals(new float[] { 10, 3 }, r.second, 1e-5f); // experiment = Red
		assertArrayEquals(new float[] { 2, 6 }, r.third, 1e-5f); // control = Green
	}

	@Test
	public void multipleStructureTakesTheColumnNamedAfterTheArray() throws Exception {
		// Array B2 picks the column "b2 signal", so the values are 16, 32 and 64, which give log2
		// values 4, 5 and 6.
		Triple<String[], float[], float[]> r = process("Multi", "B2", "ID\tb1 signal\tb2 signal\n"
				+ "p1\t2\t16\n" + "p2\t4\t32\n" + "p3\t8\t64\n", false);
		assertArrayEquals(new String[] { "p1", "p2", "p3" }, r.first);
		assertArrayEquals(new float[] { 4, 5, 6 }, r.second, 1e-5f);
	}

	@Test
	public void logRatioColumnIsTakenUnloggedAfterTheSkippedLinesAndBlankProbesDropped() throws Exception {
		// The LR values come back as written, not logged. The row with a blank probe, which holds
		// 9, is dropped.
		Triple<String[], float[], float[]> r = process("Ratio", "c1", "# exported\nProbe\tLR\n"
				+ "p1\t-1.5\n" + "\t9\n" + "p3\t0.25\n", false);
		assertArrayEquals(new String[] { "p1", "p3" }, r.first);
		assertArrayEquals(new float[] { -1.5f, 0.25f }, r.second, 1e-5f);
	}

	@Test
	public void twoChannelTypeNamedUnderTheChannelKeysReadsItsSignals() throws Exception {
		// Replaces the types file with the Channel 1 / Channel 2 header before process looks the
		// type up.
		Files.write(types.toPath(), Arrays.asList("Data Type\tProbe\tChannel 1\tChannel 2", "Chan\tID\tRed\tGreen"));
		Triple<String[], float[], float[]> r = process("Chan", "d1", "ID\tGreen\tRed\n" + "p1\t4\t1024\n", true);
		// Channel 1 is Red: 1024 gives log2 10. Channel 2 is Green: 4 gives log2 2.
		assertArrayEquals(new float[] { 10 }, r.second, 1e-5f);
		assertArrayEquals(new float[] { 2 }, r.third, 1e-5f);
	}
}

package legacy.bd.nexus.settings.custom;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexus.CNBehaviors;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.OrganismFolder;
import legacy.bd.nexus.io.CustomBatchLoader;
import legacy.bd.nexus.process.CustomDataTypeDefinition;
import legacy.bd.nexus.process.CustomDataTypeReader;

/**
 * A user-defined type (a row of customdatatypes.txt in the working directory) reads a file with
 * several samples: browsed into samples, split by the batch loader (as NexusDataModel does) and
 * processed into calls.
 */
public class CustomDataTypesTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public OrganismFolder orgFolder = new OrganismFolder("TprocCustom");
	/**
	 * The type file is read from the working directory and is deleted after each test so no type
	 * is left for other tests.
	 */
	private final File types = new File(CustomDataTypes.CUSTOM_DATA_TYPE_FILE);
	private Organism org;

	@Before
	public void organism() {
		org = orgFolder.organism();
		ChromosomeRegion.setOrganism(org);
		ProgramSpecificBehaviors.setBehavior(new CNBehaviors());
	}

	@After
	public void removeTypes() {
		types.delete();
	}

	/** An empty row (skipped) and the type's row. */
	private CustomProcessingType type(String nameCols, String names, String structure, String sampleCol) throws IOException {
		PrintWriter w = new PrintWriter(types);
		// The header has the name columns followed by the fixed columns of a type.
		w.println(nameCols + "\tChromosome\tBP Start\tBP End\tLogRatio\tStructure\tSample Column");
		// Keeping only the tabs gives a blank row with the header's column count, e.g. "File
		// Type\tData Type" becomes "\t" plus six more tabs.
		w.println(nameCols.replaceAll("[^\t]", "") + "\t\t\t\t\t\t");
		w.println(names + "\tChr\tStart\tEnd\t_LR\t" + structure + "\t" + sampleCol);
		w.close();
		return CustomDataTypes.getCustomDataType("Mine");
	}

	/** 100 probes on each of chr1 and chr2; S1 gains 1.0 on the second half of chr2. */
	private static double value(String sample, int c, int i) {
		return 0.05 * Math.sin(i) + (sample.equals("S1") && c == 2 && i >= 50 ? 1.0 : 0);
	}

	private List<Sample> load(CustomProcessingType pt, File data) throws IOException {
		List<Sample> samples = new ArrayList<Sample>();
		// browseSamples yields one descriptor per sample found in the file; the batch loader then
		// splits the file's data among those samples.
		for (DataDescriptor d : pt.browseSamples(data)) samples.add(new Sample(tmp.getRoot(), d, org));
		new CustomBatchLoader(pt.getName(), pt.settings()).batchLoad(samples, new AbsorbingProgressDone());
		return samples;
	}

	private String calls(CustomProcessingType pt, Sample s) throws IOException {
		pt.getDefinedProcess(org).run(s, new AbsorbingProgressDone());
		return CGHResults.loadResults(s).first.allRegions().toString();
	}

	@Test
	public void sampleColumnsAreSplitAndCalled() throws IOException {
		// "Multiple" with no sample column: each sample has its own column, named by the prefix
		// before _LR (S1_LR, S2_LR).
		CustomProcessingType pt = type("File Type\tData Type", "Mine\tMine", "Multiple", "");
		assertTrue(pt instanceof CustomPointProcessingType);
		assertTrue(pt.isMultiSampleColumned());
		File data = tmp.newFile("multi.txt");
		PrintWriter w = new PrintWriter(data);
		w.println("Chr\tStart\tEnd\tS1_LR\tS2_LR");
		for (int c = 1; c <= 2; c++)
			for (int i = 0; i < 100; i++)
				w.println("chr" + c + "\t" + (20000 + 50000 * i) + "\t" + (20100 + 50000 * i) + "\t" + value("S1", c, i) + "\t" + value("S2", c, i));
		w.close();

		List<Sample> samples = load(pt, data);
		assertEquals("[S1, S2]", "[" + samples.get(0).name() + ", " + samples.get(1).name() + "]");
		// S2 is noise only, so it gets no calls.
		assertEquals("ValuedRegion(0){}", calls(pt, samples.get(1)));
		// A high gain, the segment reaching to the midpoint between probes.
		assertEquals("ValuedRegion(1){chr2:2495050-4970100=2}", calls(pt, samples.get(0)));
	}

	/**
	 * An older file without the File Type column names its types by Data Type; a sample column
	 * splits the rows, chromosome 23 being X.
	 */
	@Test
	public void segmentsOfAnOlderTypeFileAreSplitByTheSampleColumnAndCalled() throws IOException {
		// The header has only Data Type, and rows are split by the Id column.
		CustomProcessingType pt = type("Data Type", "Mine", "Segments", "Id");
		assertTrue(pt instanceof CustomSegmentProcessingType);
		File data = tmp.newFile("segs.txt");
		PrintWriter w = new PrintWriter(data);
		// S1's chr1 segment at 0.01 is not called and its chr2 segment at -0.6 is a loss. S2 is on
		// chromosome "23" at 1.5.
		w.println("Id\tChr\tStart\tEnd\t_LR\nS1\tchr1\t1000\t2000000\t0.01\nS1\tchr2\t3000000\t6000000\t-0.6\nS2\t23\t1000\t9000000\t1.5");
		w.close();

		List<Sample> samples = load(pt, data);
		assertEquals(2, samples.size());
		assertEquals("ValuedRegion(1){chr2:3000000-6000000=-1}", calls(pt, samples.get(0)));
		// The split file is read once and removed.
		assertFalse(samples.get(0).getResultsFile("raw").exists());
		assertEquals("ValuedRegion(1){chrX:1000-9000000=2}", calls(pt, samples.get(1)));
	}

	/** A type naming a full location column reads a file that has only chromosome, start and end. */
	@Test
	public void chromosomeStartEndAreReadWhenTheFullLocationColumnIsAbsent() throws Exception {
		Map<String, String> def = new HashMap<String, String>();
		// "Loc" is not a column of the row below, so the reader must fall back to Chr, Start and
		// End.
		def.put("Full Location", "Loc");
		def.put("Chromosome", "Chr");
		def.put("BP Start", "Start");
		def.put("BP End", "End");
		def.put("LogRatio", "_LR");
		Map<String, String> row = new HashMap<String, String>();
		row.put("Chr", "chr2");
		row.put("Start", "3000000");
		row.put("End", "6000000");
		row.put("_LR", "-0.6");
		CustomDataTypeReader reader = new CustomDataTypeReader(new CustomDataTypeDefinition(def),
			Collections.singletonList(row), row.keySet());

		// The reader keeps the raw log ratio; only processing turns it into a call such as -1.
		assertEquals("ValuedRegion(1){chr2:3000000-6000000=-0.6}", reader.getRegions().toString());
	}
}

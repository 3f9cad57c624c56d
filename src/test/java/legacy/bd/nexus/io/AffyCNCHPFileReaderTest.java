/*
 * Tests the copy-number CHP readers on files written by ChpFileParserTest.chp, whose statically
 * imported ASCII, UBYTE and FLOAT constants give each column's type. The first test runs the CHP
 * process type over a Sample and reads back the saved calls. The others call AffyCYCHPFileReader
 * directly, for probe values placed by a name mapping and for segments.
 */
package legacy.bd.nexus.io;

import static legacy.bd.nexcommon.io.affy.ChpFileParserTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.OrganismFolder;
import legacy.bd.nexus.settings.affy.AffyCNCHPProcessType;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

/**
 * Copy number CHP files of the generic format, written by ChpFileParserTest.chp: their probe sets
 * (placed by the file's own positions or by a probe mapping) and the segments of a cytogenetics
 * CHP file.
 */
public class AffyCNCHPFileReaderTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public OrganismFolder orgFolder = new OrganismFolder("TprocChp");

	@Before
	public void organism() {
		ChromosomeRegion.setOrganism(orgFolder.organism());
	}

	/** Chromosome 23 is X; 25 (the mitochondrion) is not placed and a NaN state is left out. */
	private File cnchp(String name) throws Exception {
		// CN_1 (2 copies) gives no call. CN_2 (3) and CN_3 (3.5 read as 3) merge into
		// chr1:2000-3000=1, and CN_4 gives chr2:500=1. CN_5 (NaN state) and CN_7 (chromosome 25)
		// are dropped, and CN_6 on 23 gives chrX:100=-1.
		return chp(tmp, name, "affymetrix-copynumber-analysis", "MultiData", "CopyNumber",
			new String[]{"ProbeSetName", "Chromosome", "Position", "CNState", "Log2Ratio", "BAF"},
			new byte[]{ASCII, UBYTE, FLOAT, FLOAT, FLOAT, FLOAT},
			new Object[][]{{"CN_1", 1, 1000f, 2f, 0.01f, 0.5f}, {"CN_2", 1, 2000f, 3f, 0.4f, 0.3f},
				{"CN_3", 1, 3000f, 3.5f, 0.5f, Float.NaN}, {"CN_4", 2, 500f, 3f, 0.45f, 0.7f},
				{"CN_5", 2, 900f, Float.NaN, Float.NaN, 0.5f}, {"CN_6", 23, 100f, 1f, -0.9f, 0f},
				{"CN_7", 25, 10f, 5f, 1f, 0.5f}});
	}

	@Test
	public void cnStatesBecomeMergedCallsAgainstTwoCopies() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		// The process reads the CHP path from the sample's "File" parameter.
		params.put("File", cnchp("s1.cn5.chp").getPath());
		Sample sample = new Sample(tmp.newFolder("samples"), new DataDescriptor("s1", new HashMap<String, String>(),
			AffyCNCHPProcessType.NAME, new HashMap<String, String>(), params, new HashMap<String, String>()), orgFolder.organism());

		// run saves results for the sample, and loadResults reads them back, with the calls in the
		// first element.
		new AffyCNCHPProcessType().getDefinedProcess(orgFolder.organism()).run(sample, new AbsorbingProgressDone());

		// Two copies is no call; 3.5 copies is truncated to 3, joining its neighbour.
		assertEquals("ValuedRegion(3){chr1:2000-3000=1, chr2:500-500=1, chrX:100-100=-1}",
			CGHResults.loadResults(sample).first.allRegions().toString());
	}

	@Test
	public void cychpLogRatiosAndFrequenciesArePlacedByTheProbeMapping() throws Exception {
		// Probes are placed by name from this map, not by the file's own positions. Only CN_2 and
		// CN_6 are mapped, so only those two appear.
		Map<String, ChromosomeRegion> mapping = new HashMap<String, ChromosomeRegion>();
		mapping.put("CN_2", ChromosomeRegion.create("chr3:700-725"));
		mapping.put("CN_6", ChromosomeRegion.create("chr3:100-125"));
		File f = cnchp("s1.cyhd.cychp");

		Pair<ValuedRegionList<Double>, ValuedRegionList<Double>> data =
			new AffyCYCHPFileReader(mapping).readData(f, "Log2Ratio", new AbsorbingProgressDone());

		// Values are floats widened to double, so -0.9f shows as -0.8999999761581421. The first
		// list holds the requested Log2Ratio column and the second the BAF values of the same
		// probes, ordered by position.
		assertEquals("ValuedRegion(2){chr3:100-125=-0.8999999761581421, chr3:700-725=0.4000000059604645}", data.first.toString());
		assertEquals("ValuedRegion(2){chr3:100-125=0.0, chr3:700-725=0.30000001192092896}", data.second.toString());
		try {
			// Asking for a column the file lacks throws a CompletionException, even with no
			// mapping.
			new AffyCYCHPFileReader(null).readData(f, "SmoothSignal", new AbsorbingProgressDone());
			fail();
		} catch (CompletionException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("has no SmoothSignal column."));
		}
	}

	@Test
	public void cychpSegmentsKeepWholeCopyNumbersAndAMissingLohSetIsEmpty() throws Exception {
		// The 2.6 state becomes 3 and chromosome 24 becomes chrY, while the row on 25 is dropped.
		// The file has no LOH data set, so the second list is empty.
		File f = chp(tmp, "seg.cychp", "affymetrix-cytogenetics-analysis", "Segments", "CN",
			new String[]{"Chromosome", "StartPosition", "StopPosition", "State"},
			new byte[]{UBYTE, FLOAT, FLOAT, FLOAT},
			new Object[][]{{1, 100f, 5000f, 2.6f}, {24, 10f, 900f, 0f}, {25, 1f, 9f, 3f}});

		Pair<ValuedRegionList<Integer>, ValuedRegionList<Integer>> segs =
			new AffyCYCHPFileReader(null).readSegmentData(f, new AbsorbingProgressDone());

		assertEquals("ValuedRegion(2){chr1:100-5000=3, chrY:10-900=0}", segs.first.toString());
		assertTrue(segs.second.isEmpty());
	}
}

/*
 * Tests reading probe positions from named mapping files. Each test writes a descriptor file and
 * mapping files into a ProbeMappings folder under the fixture organism's build directory. It then
 * loads a ProbeMappingManager from that build directory and checks the mapper names, the probe
 * regions and colors, and the error messages. The @Before method sets the organism for
 * ChromosomeRegion and creates the folder, and write fills a file line by line.
 */
package legacy.bd.nexus.data.organsim;

import static org.junit.Assert.*;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.util.CompletionException;

/**
 * Probe positions for arrays that name their probes: the organism's ProbeMappings folder lists
 * the mapping files in a descriptor file, and each tabbed file is read by its described columns.
 */
public class ProbeMappingManagerTest {
	/**
	 * The fixture supplies chr1-3, X and Y, so the regions below must fall on those.
	 */
	@Rule public OrganismFolder orgFolder = new OrganismFolder("TprocProbes");
	private File dir;

	@Before
	public void organism() {
		// Expected strings such as chr1:1000-2000 depend on ChromosomeRegion using this organism.
		ChromosomeRegion.setOrganism(orgFolder.organism());
		dir = new File(orgFolder.dir(), "ProbeMappings");
		dir.mkdirs();
	}

	/**
	 * PrintWriter truncates an existing file, which lets the second test replace the descriptor.
	 */
	private void write(String name, String... lines) throws IOException {
		PrintWriter w = new PrintWriter(new File(dir, name));
		for (String l : lines) w.println(l);
		w.close();
	}

	/**
	 * Descriptor columns: Name, File Name, Kind, Probe column, Full Location column, Chromosome,
	 * Start and End columns, Header Starts, Color column.
	 */
	private static final String HEADER = "Name\tFile Name\tKind\tProbe\tFull Location\tChromosome\tStart\tEnd\tHeader Starts\tColor";

	@Test
	public void describedFilesMapProbesToRegions() throws IOException {
		// Test Probes uses separate Chr/Start/End columns and finds its header by the text
		// ProbeID. Loc Probes uses one Location column, and loc.txt's header is its second line.
		// The row starting with # is not offered as a mapping.
		write("probemappingdescriptors.txt", HEADER,
			"Test Probes\ttest.txt\tTAB\tProbeID\t\tChr\tStart\tEnd\tProbeID\tColor",
			"Loc Probes\tloc.txt\tTAB\tName\tLocation\t\t\t\t2\t",
			"#Old Probes\told.txt\tTAB\tName\tLocation\t\t\t\t\t");
		// "1,000" reads as 1000, and both "1" and "chr2" name chromosomes. p3, whose start is NA,
		// is missing from the mapping.
		write("test.txt", "# generated", "ProbeID\tChr\tStart\tEnd\tColor",
			"p1\t1\t1,000\t2,000\t255,0,0", "p2\tchr2\t500\t800\t", "p3\t1\tNA\t5\t");
		write("loc.txt", "title line", "Name\tLocation", "q1\tchr3:100-200");

		ProbeMappingManager pmm = ProbeMappingManager.load(orgFolder.dir(), new OptionsData());
		assertEquals("[Loc Probes, Test Probes]", pmm.availableMappings().toString());
		ProbeMapper test = pmm.getMapperOrThrow("Test Probes");
		// The mapping is copied into a TreeMap so the string has a fixed order. Color "255,0,0"
		// gives RED and an empty color gives GRAY.
		assertEquals("{p1=chr1:1000-2000, p2=chr2:500-800}", new TreeMap<String, ChromosomeRegion>(test.getMapping()).toString());
		assertEquals(Color.RED, test.getColor("p1"));
		assertEquals(Color.GRAY, test.getColor("p2"));
		Map<String, ChromosomeRegion> loc = pmm.getMapperOrThrow("Loc Probes").getMapping();
		assertEquals("{q1=chr3:100-200}", loc.toString());
		// An unknown name throws CompletionException, and its message lists the mappings that are
		// available.
		try {
			pmm.getMapperOrThrow("Old Probes");
			fail();
		} catch (CompletionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Test Probes"));
		}
	}

	@Test
	public void unsupportedKindsAndMissingColumnsAreReported() throws IOException {
		// An unsupported Kind fails at load, before any mapping file is read.
		write("probemappingdescriptors.txt", HEADER, "Bin Probes\tb.bin\tBIN\tName\tLocation\t\t\t\t\t");
		try {
			ProbeMappingManager.load(orgFolder.dir(), new OptionsData());
			fail();
		} catch (CompletionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("'BIN' is not supported"));
		}
		// The descriptor names a Location column that test.txt lacks. load succeeds and the error
		// comes only when getMapping reads the file.
		write("probemappingdescriptors.txt", HEADER, "Test Probes\ttest.txt\tTAB\tProbeID\tLocation\t\t\t\t\t");
		write("test.txt", "ProbeID\tChr\tStart\tEnd", "p1\t1\t1000\t2000");
		try {
			ProbeMappingManager.load(orgFolder.dir(), new OptionsData()).getMapperOrThrow("Test Probes").getMapping();
			fail();
		} catch (CompletionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("has no column Location"));
		}
	}
}

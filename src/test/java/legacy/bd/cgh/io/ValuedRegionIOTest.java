package legacy.bd.cgh.io;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.SmallOrganism;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.io.ColumnTextIO;
import legacy.bd.util.CompletionException;

/** Region value files (segments, probes) saved and loaded through ColumnTextIO as the samples do. */
public class ValuedRegionIOTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void segmentsRoundTrip() throws Exception {
		OrganismInfo org = SmallOrganism.create();
		ChromosomeRegion.setOrganism(org);
		List<ValuedRegion<Double>> segs = Arrays.asList(ValuedRegions.create(org, 1, 1000, 2000, 0.5),
				ValuedRegions.create(org, 2, 5, 10.9, -1.25));
		File f = tmp.newFile("segments.txt");
		ColumnTextIO.save(f, segs, ValuedRegionIO.doubleColumnizer);
		List<String> lines = Files.readAllLines(f.toPath());
		assertEquals("Chromosome\tStart\tEnd\tValue", lines.get(0));
		assertEquals("chrX\t5\t10\t-1.25", lines.get(2)); // coordinates are written as whole bases

		ValuedRegionList<Double> back = ColumnTextIO.loadFiltered(f, ValuedRegionIO.doubleDeColumnizer(false), null, org);
		assertEquals(2, back.size());
		assertTrue(back.get(0).sameRegion(segs.get(0)));
		assertEquals(0.5, back.get(0).getValue(), 0);
		assertEquals(2, back.get(1).chromosome());
		// The fraction dropped on saving stays dropped: 10.9 reads back as 10.
		assertEquals(10.0, back.get(1).end(), 0);
	}

	/** Rows with an unknown chromosome or a bad number are dropped, and with the bounds check on so are positions past the chromosome end. */
	@Test
	public void badRowsAreSkipped() throws Exception {
		OrganismInfo org = SmallOrganism.create();
		ChromosomeRegion.setOrganism(org);
		File f = tmp.newFile("probes.txt");
		FileWriter w = new FileWriter(f);
		// Only the first row is good: unknown chr9, a non-number start, an NA value, and an end
		// one past chr2's 2,000,000 bases.
		w.write("Chromosome\tStart\tEnd\tValue\nchr1\t10\t20\t1\nchr9\t10\t20\t1\nchr1\tx\t20\t1\nchr2\t10\t20\tNA\nchr2\t10\t2000001\t1\n");
		w.close();
		try { // without the bounds check a region past the chromosome end means the file is from another build
			ColumnTextIO.loadFiltered(f, ValuedRegionIO.doubleDeColumnizer(false), null, org);
			fail();
		} catch (CompletionException expected) {
			assertTrue(expected.getMessage().startsWith("Wrong build"));
		}
		// The cast reaches setOrganism, which turns the bounds check on.
		ValuedRegionIO.VRDeColumnizer<Double> bounded = (ValuedRegionIO.VRDeColumnizer<Double>) ValuedRegionIO.doubleDeColumnizer(false);
		bounded.setOrganism(org);
		ValuedRegionList<Double> kept = ColumnTextIO.loadFiltered(f, bounded, null, org);
		assertEquals(1, kept.size());
		assertEquals(0, kept.get(0).chromosome());

		Map<String, String> row = new HashMap<String, String>();
		row.put("Chromosome", "chr2");
		row.put("Start", "3");
		row.put("End", "4");
		row.put("Value", "7");
		// The converters also take a single row as a map from column name to text; 7 reads as TRUE
		// for booleans.
		assertEquals(Integer.valueOf(7), ValuedRegionIO.integerDeColumnizer.eval(row).getValue());
		assertEquals(Boolean.TRUE, ValuedRegionIO.booleanDeColumnizer.eval(row).getValue());
	}
}

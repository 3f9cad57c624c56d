/*
 * Checks how RegionSearch turns typed text into regions of a small organism: one gene, TP53 on
 * chr2 at 1000-2000, and five bands on chr1 and chr2 written before each test. The find helper
 * searches with an optional current chromosome and prints each hit as name:start-end, so every
 * assertion compares strings.
 */
package legacy.bd.nexus.ui;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.organsim.OrganismFolder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class RegionSearchTest {
	@Rule public OrganismFolder folder = new OrganismFolder("RegionSearchTest", "TP53\tNM_TP53\tchr2\t+\t1000\t2000\t1000\t2000\t1\t1000,\t2000,");
	private Organism organism;

	@Before
	public void bands() throws Exception {
		// Each line holds chromosome, start, end, band and stain, and both chromosomes end at 5
		// Mb.
		Files.write(new File(folder.dir(), "cytoband.txt").toPath(), Arrays.asList("chr1\t0\t2000000\tp11.1\tgneg",
				"chr1\t2000000\t3000000\tp11.2\tgpos50", "chr1\t3000000\t5000000\tq21\tgneg", "chr2\t0\t4000000\tp12\tgneg",
				"chr2\t4000000\t5000000\tq31\tgneg"));
		organism = folder.organism();
		// As an opened project does.
		ChromosomeRegion.setOrganism(organism);
	}

	private String find(String chromosome, String text) {
		ChromosomeRegion[] found = new RegionSearch(organism).getAnyMatchingRegion(chromosome, text);
		StringBuilder sb = new StringBuilder();
		for (ChromosomeRegion r : found) {
			// The cast to long makes a position print as a whole number, such as 100.
			sb.append(organism.chromosomeNames()[r.chromosome()]).append(':').append((long) r.start()).append('-').append((long) r.end()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void searchTextNamesRegionsChromosomesBandsAndGenes() {
		// Commas inside a number are dropped, so 2,500 reads as 2500.
		assertEquals("chr2:100-2500", find(null, "chr2:100-2,500"));
		assertEquals("chr2:100-200", find("chr2", "100-200"));
		// A chromosome name wins over the current chromosome and gives the whole chromosome.
		assertEquals("chr1:0-5000000", find("chr2", "chr1"));
		// 1p11 takes in both p11.1 and p11.2, so the hit runs 0-3000000.
		assertEquals("chr1:0-3000000", find(null, "1p11"));
		assertEquals("chr2:4000000-5000000", find("chr2", "q31"));
		assertEquals("chr2:1000-2000", find("chr1", "tp53"));
	}

	@Test
	public void textNamingNothingFindsNothing() {
		assertEquals("", find(null, "  "));
		// A bare range with no current chromosome finds nothing.
		assertEquals("", find(null, "100-200"));
		assertEquals("", find("chr1", "q99"));
		assertEquals("", find("chr1", "NOGENE"));
	}
}

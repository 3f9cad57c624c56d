/*
 * Checks how ChromosomeRegion parses, prints, orders and overlaps regions on the three-chromosome
 * test organism, where index 0 is chr1, 1 is chr2 and 2 is chrX.
 */
package legacy.bd.cgh;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import legacy.bd.cgh.model.OrganismInfo;

public class ChromosomeRegionTest {

	/** The text form of a region parses back to the same region; chromosomes are ordered as the cytoband file's sort puts them. */
	@Test
	public void textFormRoundTrip() throws Exception {
		OrganismInfo org = SmallOrganism.create();
		// Commas in positions are accepted on input, and toString drops them.
		ChromosomeRegion r = ChromosomeRegion.create(org, "chr2:1,234-5,678");
		assertEquals(1, r.chromosome());
		assertEquals(1234.0, r.start(), 0);
		assertEquals(5678.0, r.end(), 0);
		assertEquals("chr2:1234-5678", r.toString());
		assertEquals(r, ChromosomeRegion.create(org, r.toString()));
		assertEquals("chrX", new ChromosomeRegion(org, 2, 0, 1).chromName());
	}

	@Test
	public void parsingVariantsAndRejects() throws Exception {
		OrganismInfo org = SmallOrganism.create();
		// Surrounding spaces are trimmed, and a single position gives a zero-length region.
		ChromosomeRegion point = ChromosomeRegion.create(org, " chr1:4321 ");
		assertEquals(4321.0, point.start(), 0);
		assertEquals(4321.0, point.end(), 0);
		// Reversed bounds are swapped rather than rejected.
		ChromosomeRegion reversed = ChromosomeRegion.create(org, "chr1:900-100");
		assertEquals(100.0, reversed.start(), 0);
		assertEquals(900.0, reversed.end(), 0);
		// An unknown chromosome, a non-numeric position, a missing position and null all yield
		// null instead of throwing.
		assertNull(ChromosomeRegion.create(org, "chr9:1-2"));
		assertNull(ChromosomeRegion.create(org, "chr1:abc-2"));
		assertNull(ChromosomeRegion.create(org, "chr1"));
		assertNull(ChromosomeRegion.create(org, (String) null));
	}

	@Test
	public void orderingAndOverlap() throws Exception {
		OrganismInfo org = SmallOrganism.create();
		ChromosomeRegion a = new ChromosomeRegion(org, 0, 100, 200);
		ChromosomeRegion b = new ChromosomeRegion(org, 0, 100, 150);
		ChromosomeRegion c = new ChromosomeRegion(org, 0, 50, 400);
		ChromosomeRegion d = new ChromosomeRegion(org, 1, 0, 10);
		// Sorted by chromosome, then start, then end. c (start 50) comes first, then b and a (both
		// start 100, ends 150 and 200). d comes last, being on chromosome 1.
		ChromosomeRegion[] sorted = { d, a, c, b };
		Arrays.sort(sorted);
		assertArrayEquals(new ChromosomeRegion[] { c, b, a, d }, sorted);

		assertTrue(a.overlaps(new ChromosomeRegion(org, 0, 200, 300))); // touching ends share a base
		assertFalse(a.overlaps(new ChromosomeRegion(org, 0, 201, 300)));
		assertFalse(a.overlaps(new ChromosomeRegion(org, 1, 100, 200)));
		// c spans 50-400, which holds a's 100-200.
		assertTrue(c.contains(a));
		assertFalse(a.contains(c));
		// a's midpoint is 150, so it is below 151 but not below 150. Any position on a later
		// chromosome counts as greater.
		assertTrue(a.midPointLt(0, 151));
		assertFalse(a.midPointLt(0, 150));
		assertTrue(d.midPointLt(2, 0));
	}
}

package legacy.bd.cgh.model;

import static org.junit.Assert.*;

import org.junit.Test;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.SmallOrganism;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.util.Pair;

/**
 * The "% of CNV Overlap" of a call in the calls table: known CNVs that overlap each other count
 * once, positions are inclusive, and CNVs past the call add nothing.
 */
public class ValuedRegionListsTest {
	@Test
	public void percentOfOverlapCountsOverlappingCNVsOnce() throws Exception {
		OrganismInfo org = SmallOrganism.create();
		ValuedRegionListBuilder<Integer> b = ValuedRegionLists.create(org);
		b.add(ValuedRegions.create(org, 1, 100, 199, 1));
		b.add(ValuedRegions.create(org, 1, 150, 299, 1));
		b.add(ValuedRegions.create(org, 1, 500, 599, 1));
		ValuedRegionList<Integer> cnvs = b.extract();
		// Call 100-399 is 300 bases; the CNVs 100-199 and 150-299 cover 100-299 once, 200 bases,
		// and 500-599 is past the call.
		assertEquals(200.0 / 3, ValuedRegionLists.percentOfOverlap(cnvs, 100, 399), 1e-9);
		// 160-250 lies wholly inside the covered 100-299.
		assertEquals(100.0, ValuedRegionLists.percentOfOverlap(cnvs, 160, 250), 0);
		// 280-319 is 40 bases, of which 280-299, 20 bases, are covered.
		assertEquals(50.0, ValuedRegionLists.percentOfOverlap(cnvs, 280, 319), 1e-9);
		// 300-499 lies in the gap between 299 and 500.
		assertEquals(0.0, ValuedRegionLists.percentOfOverlap(cnvs, 300, 499), 0);
	}

	/** Merging keeps the end of a region that holds the next one wholly inside it. */
	@Test
	public void mergeKeepsTheEndOfAContainingRegion() throws Exception {
		OrganismInfo org = SmallOrganism.create();
		ValuedRegionListBuilder<Integer> b = ValuedRegionLists.create(org);
		b.add(ValuedRegions.create(org, 1, 100, 500, 1));
		b.add(ValuedRegions.create(org, 1, 200, 300, 1));
		ValuedRegionList<Integer> merged = b.extract().merge();
		assertEquals(1, merged.size());
		// The end is 500 from the first region, not 300 from the one merged into it.
		assertEquals(500, merged.get(0).end(), 0);
	}

	/** A list made of two sublists finds regions by their index in the whole list. */
	@Test
	public void midpointsInsideAListOfSublists() throws Exception {
		OrganismInfo org = SmallOrganism.create();
		ValuedRegionListBuilder<Integer> first = ValuedRegionLists.create(org), second = ValuedRegionLists.create(org);
		first.add(ValuedRegions.create(org, 1, 100, 199, 1));
		first.add(ValuedRegions.create(org, 1, 200, 299, 2));
		second.add(ValuedRegions.create(org, 1, 300, 399, 3));
		second.add(ValuedRegions.create(org, 1, 400, 499, 4));
		ValuedRegionLists.MutableValuedRegionList<Integer> list = new ValuedRegionLists.MutableValuedRegionList<Integer>(first.extract());
		list.add(second.extract());
		// 2 and 4 bound indices 2 and 3, the second sublist's regions, whose midpoints 349.5 and
		// 449.5 lie in 300-499.
		assertEquals(Pair.create(2, 4), ValuedRegionLists.midpointsInside(list, new ChromosomeRegion(org, 1, 300, 499)));
	}
}
